// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A chunk as far as its generation has come. */
public class GenerationChunkHolder {
    private volatile ChunkAccess chunk;
    private volatile ChunkStatus status;

    public GenerationChunkHolder(ChunkAccess chunk, ChunkStatus status) {
        this.chunk = chunk;
        this.status = status;
    }

    public void set(ChunkAccess chunk, ChunkStatus status) {
        this.chunk = chunk;
        this.status = status;
    }

    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus wanted) {
        return status.isOrAfter(wanted) ? chunk : null;
    }
}
