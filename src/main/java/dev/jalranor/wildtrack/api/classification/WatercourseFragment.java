/*
 * Measures a watercourse within one chunk: a count of water columns from 1 to 256, the covered
 * fraction, an approximate width in blocks, a confidence and boundary masks for joining
 * neighbouring chunks.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.Objects;

public record WatercourseFragment(
        int waterColumns,
        double waterCoverage,
        double approximateWidthBlocks,
        double confidence,
        EnvironmentBoundaryEvidence boundaryEvidence) {

    public WatercourseFragment {
        if (waterColumns < 1 || waterColumns > 16 * 16) {
            throw new IllegalArgumentException("Watercourse column count must be between 1 and 256");
        }
        // Coverage and width must be finite and strictly above zero, matching the rule of at least
        // one column, while confidence may be exactly zero.
        if (!Double.isFinite(waterCoverage) || waterCoverage <= 0.0D || waterCoverage > 1.0D
                || !Double.isFinite(approximateWidthBlocks) || approximateWidthBlocks <= 0.0D
                || !Double.isFinite(confidence) || confidence < 0.0D || confidence > 1.0D) {
            throw new IllegalArgumentException("Watercourse measurements are invalid");
        }
        Objects.requireNonNull(boundaryEvidence, "boundaryEvidence");
    }
}
