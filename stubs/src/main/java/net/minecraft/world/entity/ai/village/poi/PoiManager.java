// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

/** The points of interest placed in a level. */
public class PoiManager {
    private final Map<BlockPos, PoiRecord> records = new ConcurrentHashMap<>();

    public PoiRecord add(BlockPos pos, Holder<PoiType> type) {
        PoiRecord record = new PoiRecord(pos.immutable(), type);
        records.put(record.getPos(), record);
        return record;
    }

    public void remove(BlockPos pos) {
        records.remove(pos);
    }

    public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> filter, ChunkPos chunk, Occupancy occupancy) {
        return records.values().stream()
                .filter(record -> record.getPos().getX() >> 4 == chunk.x() && record.getPos().getZ() >> 4 == chunk.z())
                .filter(record -> filter.test(record.getPoiType()));
    }

    /** Only ANY is asked for, so no record is filtered by its tickets. */
    public enum Occupancy { ANY }
}
