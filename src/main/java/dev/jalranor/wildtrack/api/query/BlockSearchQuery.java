package dev.jalranor.wildtrack.api.query;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/** Bounded block search request over an inclusive box. */
public record BlockSearchQuery(
        BlockPos minimum,
        BlockPos maximum,
        BlockPattern pattern,
        int candidateBudget,
        int readBudget) {

    public BlockSearchQuery {
        Objects.requireNonNull(minimum, "minimum");
        Objects.requireNonNull(maximum, "maximum");
        Objects.requireNonNull(pattern, "pattern");
        minimum = minimum.immutable();
        maximum = maximum.immutable();
        // Equal minimum and maximum are allowed, so a single block is a valid box.
        if (minimum.getX() > maximum.getX() || minimum.getY() > maximum.getY() || minimum.getZ() > maximum.getZ()) {
            throw new IllegalArgumentException("Search bounds must be ordered");
        }
        // A budget of zero is allowed and examines nothing.
        if (candidateBudget < 0 || readBudget < 0) {
            throw new IllegalArgumentException("Search budgets cannot be negative");
        }
    }
}
