// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {}

    /** Runs the feature step on the chunk. */
    public static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext context, ChunkStep step,
            StaticCache2D<GenerationChunkHolder> neighbors, ChunkAccess chunk) {
        step.task().accept(chunk);
        return CompletableFuture.completedFuture(chunk);
    }
}
