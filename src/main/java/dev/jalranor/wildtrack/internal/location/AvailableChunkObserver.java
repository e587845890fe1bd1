/*
 * Walks a rectangle of chunk coordinates from a coverage query and reports how many chunks and
 * references it examined and how many of them were missing. Each chunk is looked up through a
 * caller-supplied function, and each chunk that is found is passed to an observer. The references
 * of that chunk are then walked, and each distinct reference is tested once. Separate chunk and
 * reference budgets end the walk early with a budget-exhausted report that holds the counts
 * reached so far.
 */
package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.query.LocationCoverageQuery;
import dev.jalranor.wildtrack.api.query.LocationCoverageReport;
import dev.jalranor.wildtrack.api.query.LocationCoverageStatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Predicate;

final class AvailableChunkObserver {

	private AvailableChunkObserver() {
	}

	static <T, R> LocationCoverageReport observe(LocationCoverageQuery query, LongFunction<T> availableSource,
			Consumer<T> observeSource, Function<T, Iterable<R>> references,
			Predicate<R> observeReference) {
		int chunks = 0;
		int missingChunks = 0;
		int entries = 0;
		int missingReferences = 0;
		HashSet<R> seen = new HashSet<>();

		for (long x = query.minChunkX(); x <= query.maxChunkX(); x++) {
			for (long z = query.minChunkZ(); z <= query.maxChunkZ(); z++) {
				// The budget is checked before the count is raised, so chunks never passes
				// chunkBudget; with a budget of 0 the report returns on the first cell with chunks
				// 0.
				if (chunks == query.chunkBudget()) {
					return new LocationCoverageReport(LocationCoverageStatus.BUDGET_EXHAUSTED, chunks, missingChunks,
							entries, missingReferences);
				}
				chunks++;
				// The low 32 bits hold x and the high 32 bits hold z, so x = -1, z = 2 packs to
				// 0x00000002FFFFFFFF.
				long packed = (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
				T source = availableSource.apply(packed);
				if (source == null) {
					missingChunks++;
					continue;
				}

				observeSource.accept(source);
				Iterator<R> iterator = references.apply(source).iterator();
				while (iterator.hasNext()) {
					// The budget is checked before the next reference is taken from the iterator.
					if (entries == query.referenceBudget()) {
						return new LocationCoverageReport(LocationCoverageStatus.BUDGET_EXHAUSTED, chunks,
								missingChunks, entries, missingReferences);
					}
					R reference = iterator.next();
					entries++;
					// A repeated reference still counts toward entries and the reference budget
					// but is not tested again; only a failed first test counts as missing.
					if (seen.add(reference) && !observeReference.test(reference)) {
						missingReferences++;
					}
				}
			}
		}

		// The status is AVAILABLE only when no chunk and no reference was missing; any miss gives
		// PENDING.
		LocationCoverageStatus status = missingChunks <= 0 && missingReferences <= 0
				? LocationCoverageStatus.AVAILABLE
				: LocationCoverageStatus.PENDING;
		return new LocationCoverageReport(status, chunks, missingChunks, entries, missingReferences);
	}
}
