// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** A block with one state: whether it blocks motion, and the fluid it holds. */
public class Block {
    private final BlockState state;

    public Block(boolean blocksMotion, Fluid fluid) {
        this.state = new BlockState(this, blocksMotion, fluid.defaultFluidState());
    }

    public BlockState defaultBlockState() {
        return state;
    }
}
