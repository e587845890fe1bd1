// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.chunk.status;

import java.util.EnumSet;

import net.minecraft.world.level.levelgen.Heightmap;

/** The generation steps, in order. */
public final class ChunkStatus {
    public static final EnumSet<Heightmap.Types> FINAL_HEIGHTMAPS = EnumSet.of(Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.OCEAN_FLOOR, Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus(1);
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus(2);
    public static final ChunkStatus FEATURES = new ChunkStatus(3);
    public static final ChunkStatus FULL = new ChunkStatus(4);

    private final int index;

    private ChunkStatus(int index) {
        this.index = index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }
}
