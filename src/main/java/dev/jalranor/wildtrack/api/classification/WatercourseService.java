/*
 * Read-only watercourse lookups in each dimension: single chunks, block positions mapped to their
 * chunk, and budgeted region searches.
 */
package dev.jalranor.wildtrack.api.classification;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Dimension-scoped read service for watercourse data.
 */
public interface WatercourseService {
    WatercourseQueryResult query(ResourceKey<Level> dimension, ChunkPos chunk);

    default WatercourseQueryResult atBlock(ResourceKey<Level> dimension, int blockX, int blockZ) {
        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1, not 0, and block
        // 16 maps to chunk 1.
        return query(dimension, new ChunkPos(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16)));
    }

    WatercourseRegionQueryResult region(WatercourseRegionQuery query);

    int retainedChunks();
}
