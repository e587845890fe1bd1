/*
 * Ties one candidate's index and query to its placement decision and preference evaluation,
 * rejecting a negative index and any null part.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.Objects;

public record PlacementCandidateAssessment(
        int candidateIndex,
        PlacementQuery query,
        PlacementDecision decision,
        PlacementPreferenceEvaluation preference
) {
    public PlacementCandidateAssessment {
        if (candidateIndex < 0) {
            throw new IllegalArgumentException("Candidate index cannot be negative");
        }
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(decision, "decision");
        Objects.requireNonNull(preference, "preference");
    }
}
