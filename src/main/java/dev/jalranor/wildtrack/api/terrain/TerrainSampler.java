/*
 * Builds a TerrainProfile from a 3x3 grid of heights spaced radius blocks apart around a column,
 * and returns empty if any of the nine points lies outside the height field. Slope and aspect come
 * from central differences across the grid. Roughness is the standard deviation of all nine
 * heights. Relative elevation compares the centre with the mean of the other eight. Curvature uses
 * the four edge neighbours.
 */
package dev.jalranor.wildtrack.api.terrain;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

public final class TerrainSampler {

    /**
     * Gradients smaller than this count as flat, so aspect is left empty instead of being taken
     * from atan2 of rounding noise.
     */
    private static final double FLAT_EPSILON = 1.0E-9D;

    private TerrainSampler() {
    }

    public static Optional<TerrainProfile> trySample(HeightField field, int blockX, int blockZ,
            int radius) {
        Objects.requireNonNull(field, "field");
        if (radius < 1) {
            throw new IllegalArgumentException("Sample radius must be positive");
        }

        // All nine points are checked before any height is read, so one missing point yields empty
        // rather than a partial profile.
        int[] offsets = { -radius, 0, radius };
        for (int dz : offsets) {
            for (int dx : offsets) {
                if (!field.contains(blockX + dx, blockZ + dz)) {
                    return Optional.empty();
                }
            }
        }

        double nw = field.height(blockX - radius, blockZ - radius);
        double n = field.height(blockX, blockZ - radius);
        double ne = field.height(blockX + radius, blockZ - radius);
        double w = field.height(blockX - radius, blockZ);
        double c = field.height(blockX, blockZ);
        double e = field.height(blockX + radius, blockZ);
        double sw = field.height(blockX - radius, blockZ + radius);
        double s = field.height(blockX, blockZ + radius);
        double se = field.height(blockX + radius, blockZ + radius);

        // Central differences over a span of 2 * radius. Example: radius 2, e 70, w 66 gives
        // gradientX = 4 / 4 = 1, a 45 degree slope.
        double gradientX = (e - w) / (2.0D * radius);
        double gradientZ = (s - n) / (2.0D * radius);
        double gradientMagnitude = Math.hypot(gradientX, gradientZ);
        double slopeDegrees = Math.toDegrees(Math.atan(gradientMagnitude));

        OptionalDouble aspectDegrees;
        if (gradientMagnitude < FLAT_EPSILON) {
            aspectDegrees = OptionalDouble.empty();
        } else {
            // atan2(-gradientX, gradientZ) gives degrees measured from the +Z axis. For example,
            // gradientX 0 and gradientZ 1 give 0, and gradientX -1 and gradientZ 0 give 90.
            // gradientX 1 and gradientZ 0 give -90, which normalizeDegrees turns into 270.
            aspectDegrees = OptionalDouble.of(normalizeDegrees(
                    Math.toDegrees(Math.atan2(-gradientX, gradientZ))));
        }

        double[] samples = { nw, n, ne, w, c, e, sw, s, se };
        double mean = 0.0D;
        for (double sample : samples) {
            mean += sample;
        }
        mean /= samples.length;

        double variance = 0.0D;
        for (double sample : samples) {
            double delta = sample - mean;
            variance += delta * delta;
        }
        // Population standard deviation over the nine samples. For heights of 64 everywhere except
        // a centre of 73, the mean is 585 / 9 = 65, the squared deltas sum to 72, and roughness is
        // sqrt(72 / 9), about 2.83.
        double roughness = Math.sqrt(variance / samples.length);
        // Multiplying by nine recovers the sum of all samples; removing the centre and dividing by
        // eight gives the neighbours' mean. In the example above this is (585 - 73) / 8 = 64, so
        // relative elevation is 9.
        double neighborhoodMean = (mean * samples.length - c) / (samples.length - 1);
        double relativeElevation = c - neighborhoodMean;
        // Discrete Laplacian of the edge neighbours, scaled by radius squared. In the same example
        // with radius 1 it is (256 - 292) / 1 = -36, and a raised centre gives a negative value.
        double curvature = (n + s + e + w - 4.0D * c) / (radius * radius);

        // The cast loses nothing because c was read from an int height.
        return Optional.of(new TerrainProfile(blockX, blockZ, (int) c, radius, slopeDegrees,
                aspectDegrees, roughness, curvature, relativeElevation));
    }

    /**
     * Java's % keeps the sign of the dividend, so -90 % 360 stays -90 and is shifted up to 270.
     */
    private static double normalizeDegrees(double degrees) {
        double normalized = degrees % 360.0D;
        return normalized < 0.0D ? normalized + 360.0D : normalized;
    }
}
