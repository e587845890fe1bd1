// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A dimension of the server: its chunks and points of interest; loading and unloading fire the chunk events. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
        server.addLevel(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        // An unloaded chunk throws in this stub, unlike the game, which falls back to the
        // generator's biome.
        if (chunk == null) {
            throw new IllegalStateException("Chunk not loaded at " + pos);
        }
        // The quart cell is read straight from the chunk, without the game's seeded fuzzy zoom
        // between neighbouring cells.
        return chunk.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    /** Makes a generated chunk full and loaded. */
    public LevelChunk loadChunk(ChunkAccess generated, boolean newlyGenerated) {
        LevelChunk chunk = new LevelChunk(this, generated);
        chunkSource.put(chunk, ChunkStatus.FULL);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, newlyGenerated);
        ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.invoker().onFullChunkStatusChange(this, chunk, FullChunkStatus.INACCESSIBLE, FullChunkStatus.FULL);
        return chunk;
    }

    public void unloadChunk(ChunkPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.x(), pos.z());
        if (chunk == null) {
            return;
        }
        ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.invoker().onFullChunkStatusChange(this, chunk, FullChunkStatus.FULL, FullChunkStatus.INACCESSIBLE);
        ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this, chunk);
        chunkSource.remove(pos);
    }
}
