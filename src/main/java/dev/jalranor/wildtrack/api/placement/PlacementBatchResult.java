/*
 * Records condition evaluations for a leading part of a candidate list, together with the total,
 * so callers can tell how many candidates remain. The constructor copies the list and enforces the
 * counts and contiguous indices. The accessors derive progress, per-verdict counts and the passing
 * subset.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.ConditionVerdict;

import java.util.List;

/** Immutable results for one bounded placement evaluation batch. */
public record PlacementBatchResult(
        int totalCandidates,
        List<PlacementCandidateEvaluation> evaluations
) {
    /**
     * The cap on evaluations per result; PlacementAssessmentBatch enforces the same limit.
     */
    public static final int MAXIMUM_EVALUATIONS = 4096;

    public PlacementBatchResult {
        evaluations = List.copyOf(evaluations);
        // For example, totalCandidates 10 with 4 evaluations is valid and leaves 6 remaining,
        // while 11 evaluations are rejected.
        if (totalCandidates < 0
                || evaluations.size() > totalCandidates
                || evaluations.size() > MAXIMUM_EVALUATIONS) {
            throw new IllegalArgumentException("Placement batch counts are inconsistent");
        }
        for (int index = 0; index < evaluations.size(); index++) {
            // Evaluation i must belong to candidate i, so the evaluations stay a gap-free prefix
            // of the input.
            if (evaluations.get(index).candidateIndex() != index) {
                throw new IllegalArgumentException(
                        "Placement evaluations must preserve contiguous input order"
                );
            }
        }
    }

    public int evaluatedCandidates() {
        return evaluations.size();
    }

    public int remainingCandidates() {
        return totalCandidates - evaluations.size();
    }

    public boolean complete() {
        return remainingCandidates() == 0;
    }

    /**
     * Counts by exact verdict, so each evaluation falls into exactly one count.
     */
    public long count(ConditionVerdict verdict) {
        return evaluations.stream()
                .filter(candidate -> candidate.evaluation().verdict() == verdict)
                .count();
    }

    public List<PlacementCandidateEvaluation> passing() {
        return evaluations.stream()
                .filter(candidate -> candidate.evaluation().passed())
                .toList();
    }
}
