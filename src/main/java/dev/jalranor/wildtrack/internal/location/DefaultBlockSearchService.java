/*
 * Runs a bounded block search on the server thread, feeding each candidate position to the query's
 * pattern through a view that counts reads and caches chunks. One view serves the whole search, so
 * its read budget and its chunk cache span all positions. Its unavailable flag, however, is reset
 * for each position. After the pattern runs, the view's flags are turned into an evaluation:
 * exhausted reads, then an unavailable chunk, then match or miss.
 */
package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.query.BlockSearchQuery;
import dev.jalranor.wildtrack.api.query.BlockSearchResult;
import dev.jalranor.wildtrack.api.query.BlockSearchService;
import dev.jalranor.wildtrack.api.query.BlockSearchView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class DefaultBlockSearchService implements BlockSearchService {

	@Override
	public BlockSearchResult findFirst(ServerLevel level, BlockSearchQuery query) {
		Objects.requireNonNull(level, "level");
		Objects.requireNonNull(query, "query");
		// A call from any other thread is rejected before a chunk is read.
		if (!level.getServer().isSameThread()) {
			throw new IllegalStateException("Block searches require the server thread");
		}

		CachedView view = new CachedView(level, query.readBudget());
		return BoundedBlockSearch.findFirst(query, position -> {
			// Only this flag is reset per position; readsExhausted stays set once it has been
			// raised.
			view.unavailable = false;
			boolean matches = query.pattern().matches(view, position);
			// Exhaustion wins over both unavailability and a true match, because the pattern may
			// have judged with reads it did not get.
			if (view.readsExhausted) {
				return BoundedBlockSearch.Evaluation.BUDGET_EXHAUSTED;
			}
			if (view.unavailable) {
				return BoundedBlockSearch.Evaluation.UNAVAILABLE;
			}
			return matches ? BoundedBlockSearch.Evaluation.MATCH : BoundedBlockSearch.Evaluation.MISS;
		});
	}

	private static final class CachedView implements BlockSearchView {

		private final ServerLevel level;
		private final int budget;
		private final Map<Long, LevelChunk> chunks = new HashMap<>();
		private int reads;
		private boolean unavailable;
		private boolean readsExhausted;

		CachedView(ServerLevel level, int budget) {
			this.level = level;
			this.budget = budget;
		}

		/**
		 * Each blockState or biome call uses one read whether or not its chunk is loaded: with a
		 * budget of 3, the fourth call sets readsExhausted and returns false.
		 */
		private boolean read() {
			if (reads == budget) {
				readsExhausted = true;
				return false;
			}
			reads++;
			return true;
		}

		private LevelChunk chunk(int x, int z) {
			long key = new ChunkPos(x, z).pack();
			// containsKey is used so that a null result, a chunk that is not loaded, is cached too
			// and the chunk source is not asked again for that column.
			if (!chunks.containsKey(key)) {
				chunks.put(key, level.getChunkSource().getChunkNow(x, z));
			}
			LevelChunk chunk = chunks.get(key);
			if (chunk == null) {
				unavailable = true;
			}
			return chunk;
		}

		@Override
		public Optional<BlockState> blockState(BlockPos position) {
			if (!read()) {
				return Optional.empty();
			}
			// floorDiv keeps negative coordinates in the right column: x = -1 is in column -1.
			LevelChunk chunk = chunk(Math.floorDiv(position.getX(), 16), Math.floorDiv(position.getZ(), 16));
			return chunk == null ? Optional.empty() : Optional.of(chunk.getBlockState(position));
		}

		@Override
		public Optional<Holder<Biome>> biome(BlockPos position) {
			if (!read()) {
				return Optional.empty();
			}
			// Biome lookups may sample neighbouring chunks, so every chunk within 8 blocks must be loaded.
			for (long x = Math.floorDiv(position.getX() - 8L, 16); x <= Math.floorDiv(position.getX() + 8L, 16); x++) {
				for (long z = Math.floorDiv(position.getZ() - 8L, 16); z <= Math.floorDiv(position.getZ() + 8L, 16); z++) {
					// For x = 5 and z = 20 the loops check columns x -1..0 and z 0..1, four
					// chunks; the first one that is not loaded returns empty and marks the
					// position unavailable.
					if (chunk((int) x, (int) z) == null) {
						return Optional.empty();
					}
				}
			}
			// The biome is read only after every chunk in the neighbourhood has been found loaded.
			return Optional.of(level.getBiome(position));
		}
	}
}
