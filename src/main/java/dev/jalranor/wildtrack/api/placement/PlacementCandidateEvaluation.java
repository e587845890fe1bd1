/*
 * Pairs a candidate's index and query with the condition tree evaluated for it, rejecting a
 * negative index and any null part.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;

import java.util.Objects;

/** Associates one evaluated condition tree with a candidate index. */
public record PlacementCandidateEvaluation(
        int candidateIndex,
        PlacementQuery query,
        ConditionEvaluation evaluation
) {
    public PlacementCandidateEvaluation {
        if (candidateIndex < 0) {
            throw new IllegalArgumentException("Candidate index cannot be negative");
        }
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(evaluation, "evaluation");
    }

    /**
     * The decision is derived each time from the stored evaluation and the policy supplied, so one
     * evaluation can yield different decisions under different policies.
     */
    public PlacementDecision decision(UnknownPlacementPolicy unknownPolicy) {
        return PlacementDecision.from(evaluation, unknownPolicy);
    }
}
