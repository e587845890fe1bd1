package dev.jalranor.wildtrack.internal.observation;

import java.util.Objects;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Classifies whether a block write can change observable state.
 *
 * <p>The block states are mapped into a fixed solid/fluid/air alphabet. A change of that class inside the
 * subterranean envelope affects the subterranean volume; any such change, or a change of block, affects
 * snapshots.</p>
 */
public record BlockChangeImpact(boolean affectsSnapshots, boolean affectsSubterraneanVolume) {

    /**
     * A changed block lies inside the subterranean envelope when it is strictly below the terrain
     * top, the first open Y above the column's top block.
     */
    public static boolean insideSubterraneanEnvelope(int changedY, int terrainTopY) {
        // The open cell at terrainTopY is outside, so a write at exactly terrainTopY never counts
        // as subterranean; the top block below it does.
        return changedY < terrainTopY;
    }

    public static BlockChangeImpact classify(
            BlockState previous,
            BlockState current,
            boolean insideSubterraneanEnvelope) {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(current, "current");

        CellClass previousClass = cellClass(previous);
        CellClass currentClass = cellClass(current);

        // Only a class change counts here: stone replaced by dirt stays SOLID and leaves the
        // subterranean volume unchanged.
        boolean subterraneanChanged = insideSubterraneanEnvelope && previousClass != currentClass;
        boolean snapshotsChanged = subterraneanChanged
                || previous.getBlock() != current.getBlock();
        return new BlockChangeImpact(snapshotsChanged, subterraneanChanged);
    }

    private static CellClass cellClass(BlockState state) {
        if (state.isAir()) return CellClass.AIR;
        // Any block with a non-empty fluid state, a waterlogged one included, counts as FLUID
        // rather than SOLID.
        return state.getFluidState().isEmpty() ? CellClass.SOLID : CellClass.FLUID;
    }

    private enum CellClass {
        AIR,
        SOLID,
        FLUID
    }
}
