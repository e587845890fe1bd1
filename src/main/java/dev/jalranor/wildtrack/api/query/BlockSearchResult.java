/*
 * Immutable outcome of a block search: an optional first matching position, a status, and a
 * non-negative count of examined positions, all checked when the record is built.
 */
package dev.jalranor.wildtrack.api.query;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * First match plus the number of examined positions.
 */
public record BlockSearchResult(
        Optional<BlockPos> match,
        BlockSearchStatus status,
        int examinedPositions) {

    public BlockSearchResult {
        // Stores the immutable form of any match, so a mutable position passed in cannot later
        // change the stored result.
        match = Objects.requireNonNull(match, "match").map(BlockPos::immutable);
        Objects.requireNonNull(status, "status");
        if (examinedPositions < 0) {
            throw new IllegalArgumentException("Examined positions cannot be negative");
        }
        // A match may only be reported with COMPLETE status.
        if (match.isPresent() && status != BlockSearchStatus.COMPLETE) {
            throw new IllegalArgumentException("A first match requires complete preceding observations");
        }
    }
}
