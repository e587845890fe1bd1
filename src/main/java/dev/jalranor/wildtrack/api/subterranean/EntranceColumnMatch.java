/*
 * Holds one entrance column's block position, its distance from a query, and the chunk and
 * revision it came from.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;

import net.minecraft.world.level.ChunkPos;

/**
 * Distance result for one retained exact entrance-column observation.
 */
public record EntranceColumnMatch(
    int blockX,
    int blockZ,
    double distance,
    ChunkPos sourceChunk,
    long sourceRevision
) {
    public EntranceColumnMatch {
        Objects.requireNonNull(sourceChunk, "sourceChunk");
        // NaN and infinite distances fail the finiteness test; a zero distance and revision zero
        // are accepted.
        if (!Double.isFinite(distance) || distance < 0.0D || sourceRevision < 0L) {
            throw new IllegalArgumentException("Entrance match distance and revision cannot be negative");
        }
    }
}
