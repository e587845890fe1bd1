package dev.jalranor.wildtrack.api.query;

import net.minecraft.core.BlockPos;

/** Evaluates one candidate against a block view. */
@FunctionalInterface
public interface BlockPattern {
    /**
     * Returns whether the candidate position satisfies the pattern.
     */
    boolean matches(BlockSearchView view, BlockPos position);
}
