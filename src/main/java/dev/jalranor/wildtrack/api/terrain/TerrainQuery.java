/*
 * Describes one terrain lookup: a block column in a dimension, how far out to sample around it,
 * and which heightmap supplies the heights.
 */
package dev.jalranor.wildtrack.api.terrain;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public record TerrainQuery(ResourceKey<Level> dimension, int blockX, int blockZ, int sampleRadius,
        Heightmap.Types heightmapType) {

    public TerrainQuery {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(heightmapType, "heightmapType");
        // The radius must be at least one, the same bound TerrainProfile and TerrainSampler
        // enforce.
        if (sampleRadius < 1) {
            throw new IllegalArgumentException("Sample radius must be positive");
        }
    }
}
