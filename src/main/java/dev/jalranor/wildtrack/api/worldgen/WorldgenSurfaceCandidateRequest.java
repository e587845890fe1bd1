/*
 * Describes a bounded search for surface placement spots around an anchor column. It sets how far
 * and how finely to step, how wide each terrain sample is, how far to shift placements vertically,
 * which heightmap to read and how many points may be sampled.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public record WorldgenSurfaceCandidateRequest(ResourceKey<Level> dimension,
        int anchorBlockX,
        int anchorBlockZ,
        int searchRadiusBlocks,
        int stepBlocks,
        int terrainSampleRadius,
        int placementYOffset,
        Heightmap.Types heightmapType,
        int maximumSamples) {

    public static final int MAXIMUM_SEARCH_RADIUS = 128;
    public static final int MAXIMUM_SAMPLES = 4096;

    public WorldgenSurfaceCandidateRequest {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(heightmapType, "heightmapType");
        // A radius of 0 is allowed; the largest accepted radius is 128 blocks.
        if (searchRadiusBlocks < 0 || searchRadiusBlocks > MAXIMUM_SEARCH_RADIUS) {
            throw new IllegalArgumentException("Surface candidate radius must be between 0 and "
                    + MAXIMUM_SEARCH_RADIUS + " blocks");
        }
        // Both must be at least one block; a step of zero is refused.
        if (stepBlocks < 1 || terrainSampleRadius < 1) {
            throw new IllegalArgumentException(
                    "Surface candidate step and terrain sample radius must be positive");
        }
        // The vertical offset is limited to 64 blocks either way, so -64 and 64 pass and 65 fails.
        if (placementYOffset < -64 || placementYOffset > 64) {
            throw new IllegalArgumentException(
                    "Surface candidate Y offset must be between -64 and 64");
        }
        // The sample budget runs from 1 to 4096 inclusive.
        if (maximumSamples < 1 || maximumSamples > MAXIMUM_SAMPLES) {
            throw new IllegalArgumentException(
                    "Surface candidate sample budget must be between 1 and "
                            + MAXIMUM_SAMPLES);
        }
    }
}
