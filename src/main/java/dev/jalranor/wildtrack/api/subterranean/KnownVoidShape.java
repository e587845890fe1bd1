/*
 * Places a chunk-local void shape in the world by pairing it with its chunk and a morphology.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;

import net.minecraft.world.level.ChunkPos;

/**
 * Largest known connected void inside one chunk.
 */
public record KnownVoidShape(
    ChunkPos chunk,
    LargestVoidShape shape,
    VoidMorphology morphology
) {
    public KnownVoidShape {
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(morphology, "morphology");
    }

    /**
     * World bounds add the chunk's minimum block coordinate to the local bound, so chunk X 2
     * starts at block 32 and local 5 becomes 37.
     */
    public int minimumBlockX() {
        return chunk.getMinBlockX() + shape.minimumLocalX();
    }

    public int maximumBlockX() {
        return chunk.getMinBlockX() + shape.maximumLocalX();
    }

    public int minimumBlockZ() {
        return chunk.getMinBlockZ() + shape.minimumLocalZ();
    }

    public int maximumBlockZ() {
        return chunk.getMinBlockZ() + shape.maximumLocalZ();
    }
}
