/*
 * Per-chunk surface data keyed by dimension and chunk position, carrying a revision and returning
 * cells by chunk-local coordinates.
 */
package dev.jalranor.wildtrack.api.surface;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/// Surface snapshot of one chunk.
public interface SurfaceChunkSnapshot {

  ResourceKey<Level> dimension();

  ChunkPos chunkPosition();

  long revision();

  SurfaceCell cell(int localX, int localZ);
}
