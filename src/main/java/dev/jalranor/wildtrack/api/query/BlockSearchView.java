package dev.jalranor.wildtrack.api.query;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Read-only view of block data for the candidate currently being evaluated.
 *
 * <p>An empty result means the position was not observable.
 */
public interface BlockSearchView {
    Optional<BlockState> blockState(BlockPos position);

    /** Returns empty when the biome is not observable. */
    Optional<Holder<Biome>> biome(BlockPos position);

    /**
     * An unobservable position gives false, just like a different block; use blockState directly
     * to tell the two apart.
     */
    default boolean is(BlockPos position, Block block) {
        return blockState(position).map(state -> state.is(block)).orElse(false);
    }
}
