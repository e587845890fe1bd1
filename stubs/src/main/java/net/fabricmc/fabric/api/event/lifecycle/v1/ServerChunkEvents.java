// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Chunk load, unload and full-status-change events, whose invokers pass their arguments to every
 * registered listener in registration order.
 */
public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(all -> (level, chunk, generated) -> all.forEach(l -> l.onChunkLoad(level, chunk, generated)));
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(all -> (level, chunk) -> all.forEach(l -> l.onChunkUnload(level, chunk)));
    public static final Event<FullChunkStatusChange> FULL_CHUNK_STATUS_CHANGE = new Event<>(all -> (level, chunk, oldStatus, newStatus) -> all.forEach(l -> l.onFullChunkStatusChange(level, chunk, oldStatus, newStatus)));

    private ServerChunkEvents() {}

    public interface Load { void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated); }
    public interface Unload { void onChunkUnload(ServerLevel level, LevelChunk chunk); }
    public interface FullChunkStatusChange { void onFullChunkStatusChange(ServerLevel level, LevelChunk chunk, FullChunkStatus oldStatus, FullChunkStatus newStatus); }
}
