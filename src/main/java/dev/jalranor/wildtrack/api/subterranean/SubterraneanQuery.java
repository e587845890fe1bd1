/*
 * Immutable request for the subterranean profile of one chunk in one dimension. The atBlock
 * factory turns block coordinates into the containing chunk.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record SubterraneanQuery(ResourceKey<Level> dimension, ChunkPos chunkPosition) {
    public SubterraneanQuery {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunkPosition, "chunkPosition");
    }

    /**
     * floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 and block -17 to
     * chunk -2, where plain division would give 0 and -1.
     */
    public static SubterraneanQuery atBlock(ResourceKey<Level> dimension, int blockX, int blockZ) {
        return new SubterraneanQuery(
            dimension,
            new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16))
        );
    }
}
