/*
 * Record for one open face of a scanned chunk whose neighbour chunk is absent, together with how
 * many open cells lie on that face.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;

import net.minecraft.world.level.ChunkPos;

public record SubterraneanFrontier(
    ChunkPos sourceChunk,
    HorizontalFace face,
    ChunkPos missingChunk,
    int openingCells
) {
    public SubterraneanFrontier {
        Objects.requireNonNull(sourceChunk, "sourceChunk");
        Objects.requireNonNull(face, "face");
        Objects.requireNonNull(missingChunk, "missingChunk");
        // A frontier with zero opening cells would describe a face with no passage, so it is
        // refused.
        if (openingCells < 1) {
            throw new IllegalArgumentException("Subterranean frontier requires at least one opening cell");
        }
        // The missing chunk must be the source chunk shifted by the face's chunk offsets, so a
        // source at (3, -2) whose face offset is (1, 0) only accepts (4, -2).
        ChunkPos expected = new ChunkPos(
            sourceChunk.x() + face.chunkOffsetX(),
            sourceChunk.z() + face.chunkOffsetZ()
        );
        if (!expected.equals(missingChunk)) {
            throw new IllegalArgumentException("Subterranean frontier chunk must touch the selected face");
        }
    }
}
