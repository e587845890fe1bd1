// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The level's chunk holders by packed position (the access widener opens getUpdatingChunkIfPresent). */
public class ChunkMap {
    final Map<Long, ChunkHolder> holders = new ConcurrentHashMap<>();

    public ChunkHolder getUpdatingChunkIfPresent(long packed) {
        return holders.get(packed);
    }
}
