/*
 * Holds the per-candidate assessments from one placement batch, which may cover only a leading
 * part of the candidates, and offers filtered views over them. The constructor enforces the same
 * count and ordering rules as PlacementBatchResult and shares its MAXIMUM_EVALUATIONS cap.
 * acceptedByScore orders the accepted candidates by preference score.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.List;

/** Immutable preference results for one placement evaluation batch. */
public record PlacementAssessmentBatch(
        int totalCandidates,
        List<PlacementCandidateAssessment> assessments
) {
    public PlacementAssessmentBatch {
        assessments = List.copyOf(assessments);
        // A batch may stop early: it can hold fewer assessments than totalCandidates, but never
        // more, and never more than the shared cap.
        if (totalCandidates < 0
                || assessments.size() > totalCandidates
                || assessments.size() > PlacementBatchResult.MAXIMUM_EVALUATIONS) {
            throw new IllegalArgumentException("Placement assessment counts are inconsistent");
        }
        // Assessment i must belong to candidate i, so the list is always a contiguous prefix
        // starting at index 0. For example, indices 0, 1, 3 are rejected.
        for (int index = 0; index < assessments.size(); index++) {
            if (assessments.get(index).candidateIndex() != index) {
                throw new IllegalArgumentException(
                        "Placement assessments must preserve contiguous input order"
                );
            }
        }
    }

    public boolean complete() {
        return assessments.size() == totalCandidates;
    }

    public int remainingCandidates() {
        return totalCandidates - assessments.size();
    }

    public List<PlacementCandidateAssessment> acceptedByScore() {
        return assessments.stream()
                .filter(candidate -> candidate.decision().accepted())
                .sorted(PlacementAssessmentBatch::compareSuitability)
                .toList();
    }

    public List<PlacementCandidateAssessment> deferred() {
        return assessments.stream()
                .filter(candidate -> candidate.decision().disposition()
                        == PlacementDisposition.DEFER)
                .toList();
    }

    /**
     * Puts candidates with an available preference first, then orders them by higher score, then
     * by lower candidate index, so equal scores keep input order. For example, A (index 2, score
     * 0.9), B (index 0, score 0.9) and C (index 1, no score) sort as B, A, C.
     */
    private static int compareSuitability(
            PlacementCandidateAssessment first,
            PlacementCandidateAssessment second
    ) {
        boolean firstAvailable = first.preference().available();
        boolean secondAvailable = second.preference().available();
        if (firstAvailable != secondAvailable) {
            return firstAvailable ? -1 : 1;
        }
        if (firstAvailable) {
            // The arguments are swapped so that higher scores sort first.
            int scoreOrder = Double.compare(
                    second.preference().score().orElseThrow(),
                    first.preference().score().orElseThrow()
            );
            if (scoreOrder != 0) {
                return scoreOrder;
            }
        }
        return Integer.compare(first.candidateIndex(), second.candidateIndex());
    }
}
