// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder extends GenerationChunkHolder {
    public ChunkHolder(ChunkAccess chunk, ChunkStatus status) {
        super(chunk, status);
    }
}
