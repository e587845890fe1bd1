/*
 * Points from a source chunk across one face to the adjacent chunk and records how many edge
 * columns, from 1 to 16, lie along that edge.
 */
package dev.jalranor.wildtrack.api.classification;

import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;

import java.util.Objects;

import net.minecraft.world.level.ChunkPos;

public record WatercourseFrontier(
        ChunkPos sourceChunk,
        CardinalChunkFace face,
        ChunkPos missingChunk,
        int edgeColumns) {

    public WatercourseFrontier {
        Objects.requireNonNull(sourceChunk, "sourceChunk");
        Objects.requireNonNull(face, "face");
        Objects.requireNonNull(missingChunk, "missingChunk");
        if (edgeColumns < 1 || edgeColumns > 16) {
            throw new IllegalArgumentException("Watercourse frontier width must be between 1 and 16 columns");
        }

        // The neighbour must be exactly one face step away; with a source of (3, 5) and a face
        // offset of (1, 0), missingChunk must be (4, 5).
        var expected = new ChunkPos(sourceChunk.x() + face.chunkOffsetX(), sourceChunk.z() + face.chunkOffsetZ());
        if (!missingChunk.equals(expected)) {
            throw new IllegalArgumentException("Watercourse frontier chunk must touch the selected face");
        }
    }
}
