/*
 * Supplies a chunk's current revision in a dimension; publication compares it against each
 * finished result's revision.
 */
package dev.jalranor.wildtrack.internal.analysis;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

@FunctionalInterface
public interface ChunkRevisionLookup {
    long currentRevision(ResourceKey<Level> dimension, ChunkPos chunk);
}
