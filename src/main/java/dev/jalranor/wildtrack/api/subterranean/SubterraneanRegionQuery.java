/*
 * Immutable request for a region walk from an origin chunk, with a chunk budget that the
 * constructor bounds.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record SubterraneanRegionQuery(
    ResourceKey<Level> dimension,
    ChunkPos origin,
    int maximumChunks
) {
    /**
     * Upper limit accepted for maximumChunks.
     */
    public static final int MAXIMUM_CHUNKS = 256;

    public SubterraneanRegionQuery {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(origin, "origin");
        // The budget must be between 1 and MAXIMUM_CHUNKS inclusive, so 0 and 257 are both
        // refused.
        if (maximumChunks < 1 || maximumChunks > MAXIMUM_CHUNKS) {
            throw new IllegalArgumentException(
                "Subterranean region budget must be between 1 and " + MAXIMUM_CHUNKS + " chunks"
            );
        }
    }
}
