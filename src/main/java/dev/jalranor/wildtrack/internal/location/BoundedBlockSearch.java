/*
 * Scans a block box layer by layer, in y, then x, then z order, and asks a caller-supplied
 * evaluator about each position. It stops at the first match, at the first unavailable position,
 * or when the candidate budget or the evaluator reports exhaustion. The result carries the
 * matching position if there is one, a status, and the number of positions examined.
 */
package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.query.BlockSearchQuery;
import dev.jalranor.wildtrack.api.query.BlockSearchResult;
import dev.jalranor.wildtrack.api.query.BlockSearchStatus;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

final class BoundedBlockSearch {

	/**
	 * MISS lets the scan continue; each of the other outcomes ends it at once.
	 */
	enum Evaluation {
		MATCH,
		MISS,
		UNAVAILABLE,
		BUDGET_EXHAUSTED
	}

	private BoundedBlockSearch() {
	}

	static BlockSearchResult findFirst(BlockSearchQuery query, Function<BlockPos, Evaluation> evaluate) {
		int examined = 0;
		for (long y = query.minimum().getY(); y <= query.maximum().getY(); y++) {
			for (long x = query.minimum().getX(); x <= query.maximum().getX(); x++) {
				for (long z = query.minimum().getZ(); z <= query.maximum().getZ(); z++) {
					// The check comes before the increment, so examined never passes
					// candidateBudget; a budget of 2 on a three-block box returns BUDGET_EXHAUSTED
					// with examined 2.
					if (examined == query.candidateBudget()) {
						return new BlockSearchResult(Optional.empty(), BlockSearchStatus.BUDGET_EXHAUSTED, examined);
					}
					// The long loop variables keep x <= max from wrapping when max is
					// Integer.MAX_VALUE; every value lies inside the int bounds of the query, so
					// the casts are exact.
					BlockPos position = new BlockPos((int) x, (int) y, (int) z);
					examined++;
					switch (evaluate.apply(position)) {
						case MATCH:
							return new BlockSearchResult(Optional.of(position), BlockSearchStatus.COMPLETE, examined);
						case UNAVAILABLE:
							// An unreadable position means the scan cannot rule out a match, so it
							// ends as INCOMPLETE with no position.
							return new BlockSearchResult(Optional.empty(), BlockSearchStatus.INCOMPLETE, examined);
						case BUDGET_EXHAUSTED:
							return new BlockSearchResult(Optional.empty(), BlockSearchStatus.BUDGET_EXHAUSTED, examined);
						default:
							break;
					}
				}
			}
		}
		// The whole box was scanned without a match, so the empty result is COMPLETE.
		return new BlockSearchResult(Optional.empty(), BlockSearchStatus.COMPLETE, examined);
	}
}
