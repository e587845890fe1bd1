package dev.jalranor.wildtrack.api.query;

import net.minecraft.server.level.ServerLevel;

/**
 * Block search contract.
 *
 * <p>A result carrying a {@link BlockSearchResult#match()} must have the
 * {@link BlockSearchStatus#COMPLETE} status.
 */
public interface BlockSearchService {
    /**
     * Finds the first position matching the query.
     */
    BlockSearchResult findFirst(ServerLevel level, BlockSearchQuery query);
}
