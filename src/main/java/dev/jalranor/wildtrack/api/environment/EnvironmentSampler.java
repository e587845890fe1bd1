/*
 * Builds an environment profile by sampling a 3 by 3 grid of points. The points sit at offsets of
 * -r, 0 and +r on each axis around a block column. It first checks that the field covers all nine
 * points, then reads them to collect biomes, count center matches and track the lowest and highest
 * surface.
 */
package dev.jalranor.wildtrack.api.environment;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class EnvironmentSampler {

    private EnvironmentSampler() {
    }

    /**
     * Returns an empty result rather than throwing when the field does not cover the grid. A
     * radius below 1 still throws.
     */
    public static Optional<EnvironmentProfile> trySample(
            EnvironmentField field,
            int blockX,
            int blockZ,
            int sampleRadius
    ) {
        Objects.requireNonNull(field, "field");
        if (sampleRadius < 1) {
            throw new IllegalArgumentException("Sample radius must be positive");
        }

        // With blockX 100 and radius 8, the x offsets are 92, 100 and 108. The same pattern on z
        // gives nine points in all.
        int[] xs = {blockX - sampleRadius, blockX, blockX + sampleRadius};
        int[] zs = {blockZ - sampleRadius, blockZ, blockZ + sampleRadius};
        for (int x : xs) {
            for (int z : zs) {
                // If even one point is uncovered, the whole sample is abandoned. This way, cell()
                // is only ever called for points the field contains.
                if (!field.contains(x, z)) {
                    return Optional.empty();
                }
            }
        }

        // The center is also one of the nine grid points, so the loop below counts it.
        EnvironmentCell center = field.cell(blockX, blockZ);
        Set<Identifier> observed = new HashSet<>();
        // Because the center counts itself, this ends at least 1.
        int matchingCenter = 0;
        int minimumY = Integer.MAX_VALUE;
        int maximumY = Integer.MIN_VALUE;
        for (int x : xs) {
            for (int z : zs) {
                EnvironmentCell cell = field.cell(x, z);
                observed.add(cell.biomeId());
                // Biomes are compared by id only, so tags play no part in the boundary strength.
                if (cell.biomeId().equals(center.biomeId())) {
                    matchingCenter++;
                }
                minimumY = Math.min(minimumY, cell.surfaceY());
                maximumY = Math.max(maximumY, cell.surfaceY());
            }
        }

        // The boundary strength is 1 minus the share of points that match the center. With 6 of 9
        // matching, it is 1 - 6/9, about 0.33; with all 9 matching, it is 0. The elevation range
        // is the highest surface minus the lowest; for example, heights from 62 to 70 give 8.
        return Optional.of(new EnvironmentProfile(
                blockX,
                center.surfaceY(),
                blockZ,
                sampleRadius,
                center.biomeId(),
                center.biomeTags(),
                observed,
                1.0D - (matchingCenter / 9.0D),
                maximumY - minimumY
        ));
    }
}
