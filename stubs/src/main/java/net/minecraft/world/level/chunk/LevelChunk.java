// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A full chunk of a level, made from a generated chunk. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkAccess generated) {
        super(generated);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Declared here, as in the game, so that the mod's LevelChunkMixin has its target. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return super.setBlockState(pos, state, flags);
    }
}
