/*
 * Looks up environment region cells by chunk, with a shortcut that takes block coordinates, and
 * reports aggregate counters.
 */
package dev.jalranor.wildtrack.api.classification;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public interface EnvironmentRegionService {

    EnvironmentRegionCell cell(ResourceKey<Level> dimension, ChunkPos chunk);

    default EnvironmentRegionCell atBlock(ResourceKey<Level> dimension, int blockX, int blockZ) {
        // floorDiv keeps negative coordinates in the correct chunk: block -1 maps to chunk -1,
        // where plain division would give 0.
        return cell(dimension, new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16)));
    }

    EnvironmentRegionStats stats();
}
