/*
 * Pairs an entrance search status with the nearest match, if there is one, and the set of chunks
 * reported missing.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Result of one column-distance entrance query.
 */
public record EntranceProximityResult(
    EntranceProximityStatus status,
    Optional<EntranceColumnMatch> nearest,
    Set<ChunkPos> missingChunks
) {
    public EntranceProximityResult {
        Objects.requireNonNull(status, "status");
        nearest = Objects.requireNonNull(nearest, "nearest");
        missingChunks = Set.copyOf(missingChunks);
        // The status must agree with the missing set both ways: COMPLETE requires no missing
        // chunks, and PARTIAL requires at least one.
        if ((status == EntranceProximityStatus.COMPLETE) != missingChunks.isEmpty()) {
            throw new IllegalArgumentException("Complete entrance searches cannot have missing chunks");
        }
    }

    /**
     * Whether the search completed without missing chunks.
     */
    public boolean exact() {
        return status == EntranceProximityStatus.COMPLETE;
    }
}
