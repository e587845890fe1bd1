// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();

    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.getUpdatingChunkIfPresent(ChunkPos.pack(x, z));
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresentUnchecked(ChunkStatus.FULL);
        return chunk instanceof LevelChunk full ? full : null;
    }

    /** Puts a chunk at the status its generation has reached. */
    public void put(ChunkAccess chunk, ChunkStatus status) {
        chunkMap.holders.computeIfAbsent(chunk.getPos().pack(), ignored -> new ChunkHolder(chunk, status)).set(chunk, status);
    }

    public void remove(ChunkPos pos) {
        chunkMap.holders.remove(pos.pack());
    }
}
