/*
 * Validated request to search for connected water from an origin chunk in one dimension, capped by
 * a chunk budget.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Explicitly budgeted request for a connected proven-water region.
 */
public record WatercourseRegionQuery(ResourceKey<Level> dimension, ChunkPos origin, int maximumChunks) {
    public static final int MAXIMUM_CHUNKS = 256;

    public WatercourseRegionQuery {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(origin, "origin");
        // The budget range is inclusive on both ends: 1 and 256 pass, while 0 or 257 throw.
        if (maximumChunks < 1 || maximumChunks > MAXIMUM_CHUNKS) {
            throw new IllegalArgumentException(
                    "Watercourse region budget must be between 1 and " + MAXIMUM_CHUNKS + " chunks");
        }
    }
}
