/*
 * Describes where to classify: a dimension, a block column, a sampling radius in blocks and the
 * heightmap type used for heights.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public record EnvironmentClassificationQuery(
        ResourceKey<Level> dimension,
        int blockX,
        int blockZ,
        int sampleRadius,
        Heightmap.Types heightmapType) {

    public EnvironmentClassificationQuery {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(heightmapType, "heightmapType");
        // The radius runs from 1 to 128 inclusive, so 0 and 129 both throw.
        if (sampleRadius < 1 || sampleRadius > 128) {
            throw new IllegalArgumentException("Classification radius must be between 1 and 128 blocks");
        }
    }
}
