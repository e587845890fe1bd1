/*
 * Holds the terrain measurements taken around one block column, and rejects a sample radius below
 * one, a slope outside 0 to 90 degrees, an aspect outside [0, 360) and any non-finite measurement
 * when built.
 */
package dev.jalranor.wildtrack.api.terrain;

import java.util.OptionalDouble;

public record TerrainProfile(int blockX, int blockZ, int surfaceY, int sampleRadius,
        double slopeDegrees, OptionalDouble aspectDegrees, double roughness, double curvature,
        double relativeElevation) {

    public TerrainProfile {
        if (sampleRadius < 1) {
            throw new IllegalArgumentException("Sample radius must be positive");
        }
        // NaN and infinities fail Double.isFinite, so they are rejected here along with angles
        // below 0 or above 90.
        if (!Double.isFinite(slopeDegrees) || slopeDegrees < 0.0D || slopeDegrees > 90.0D) {
            throw new IllegalArgumentException("Slope must be finite and between 0 and 90 degrees");
        }
        // An empty aspect means there is no downhill direction. A present aspect must already be
        // wrapped, so 360 itself is refused and must be given as 0.
        if (aspectDegrees.isPresent()) {
            double aspect = aspectDegrees.getAsDouble();
            if (!Double.isFinite(aspect) || aspect < 0.0D || aspect >= 360.0D) {
                throw new IllegalArgumentException("Aspect must be in the range [0, 360)");
            }
        }
        if (!Double.isFinite(roughness) || !Double.isFinite(curvature)
                || !Double.isFinite(relativeElevation)) {
            throw new IllegalArgumentException("Terrain measurements must be finite");
        }
    }
}
