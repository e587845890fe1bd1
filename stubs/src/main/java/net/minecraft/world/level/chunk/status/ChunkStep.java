// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.chunk.status;

import java.util.function.Consumer;

import net.minecraft.world.level.chunk.ChunkAccess;

/** A generation step: the status it reaches and what it does to the chunk. */
public record ChunkStep(ChunkStatus targetStatus, Consumer<ChunkAccess> task) {
}
