/*
 * Keeps location snapshots by id and indexes them by the packed chunk columns their envelope
 * overlaps. A location whose envelope spans more than 4096 columns is not bucketed; it goes into a
 * separate large set that every bucketed query includes. candidates narrows a query to the large
 * locations plus the bucketed ones in its search box. It returns every location when the query is
 * unconstrained or its box spans too many columns, and nothing when the intersection and distance
 * boxes do not overlap. Candidates are coarse: sharing a chunk column does not mean a location's
 * geometry meets the query.
 */
package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.query.LocationQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class ChunkBucketIndex {

	static final int MAX_BUCKETS_PER_LOCATION = 4096;
	static final int MAX_BUCKETS_PER_QUERY = 4096;

	/**
	 * Insertion order is kept, and put removes before it re-adds, so allLocations lists locations
	 * in the order of their latest put.
	 */
	private final Map<LocationId, IndexedLocation> entries = new LinkedHashMap<>();
	/**
	 * A bucket is dropped once it is empty, so every bucket held here has at least one id.
	 */
	private final Map<Long, LinkedHashSet<LocationId>> buckets = new HashMap<>();
	private final LinkedHashSet<LocationId> largeLocations = new LinkedHashSet<>();

	/**
	 * Removing first clears the stale bucket keys of an older snapshot with the same id; the new
	 * keys are stored in the entry so that remove can undo exactly these buckets.
	 */
	void put(LocationSnapshot location) {
		remove(location.id());
		List<Long> keys = bucketKeys(location.geometry().envelope(), MAX_BUCKETS_PER_LOCATION);
		// An empty key list means the envelope covers more than the maximum number of columns, or
		// is inverted, so the location is tracked as large instead.
		boolean large = keys.isEmpty();
		entries.put(location.id(), new IndexedLocation(location, keys, large));
		if (large) {
			largeLocations.add(location.id());
			return;
		}
		for (long key : keys) {
			buckets.computeIfAbsent(key, ignored -> new LinkedHashSet<>()).add(location.id());
		}
	}

	LocationSnapshot remove(LocationId id) {
		IndexedLocation removed = entries.remove(id);
		if (removed == null) {
			return null;
		}
		if (removed.large()) {
			largeLocations.remove(id);
		} else {
			for (long key : removed.bucketKeys()) {
				Set<LocationId> bucket = buckets.get(key);
				// A missing bucket is skipped rather than treated as an error.
				if (bucket == null) {
					continue;
				}
				bucket.remove(id);
				if (bucket.isEmpty()) {
					buckets.remove(key);
				}
			}
		}
		return removed.location();
	}

	Optional<LocationSnapshot> get(LocationId id) {
		IndexedLocation entry = entries.get(id);
		return entry == null ? Optional.empty() : Optional.of(entry.location());
	}

	Collection<LocationSnapshot> candidates(LocationQuery query) {
		// Without an intersection box or a distance there is nothing to narrow by, so every
		// location is returned.
		boolean constrained = query.intersection().isPresent() || query.maximumDistance().isPresent();
		if (!constrained) {
			return allLocations();
		}

		Optional<AABB> searchBounds = searchBounds(query);
		if (searchBounds.isEmpty()) {
			return List.of();
		}
		List<Long> keys = bucketKeys(searchBounds.orElseThrow(), MAX_BUCKETS_PER_QUERY);
		// A search box too wide to enumerate falls back to every location rather than walking over
		// 4096 buckets.
		if (keys.isEmpty()) {
			return allLocations();
		}

		// The result starts from the large locations, and the set keeps only one copy of an id
		// that appears in several buckets.
		LinkedHashSet<LocationId> ids = new LinkedHashSet<>(largeLocations);
		for (long key : keys) {
			Set<LocationId> bucket = buckets.get(key);
			if (bucket != null) {
				ids.addAll(bucket);
			}
		}

		List<LocationSnapshot> locations = new ArrayList<>(ids.size());
		for (LocationId id : ids) {
			IndexedLocation entry = entries.get(id);
			if (entry != null) {
				locations.add(entry.location());
			}
		}
		return locations;
	}

	private Collection<LocationSnapshot> allLocations() {
		return entries.values().stream().map(IndexedLocation::location).toList();
	}

	private static Optional<AABB> searchBounds(LocationQuery query) {
		AABB bounds = query.intersection().orElse(null);
		if (query.maximumDistance().isPresent()) {
			double distance = query.maximumDistance().getAsDouble();
			// A distance limit needs an origin; if none is present, orElseThrow throws.
			Vec3 origin = query.origin().orElseThrow();
			// The vertical span is wide enough to cover every block height.
			AABB distanceBounds = new AABB(
					origin.x - distance,
					-3E07,
					origin.z - distance,
					origin.x + distance,
					3E07,
					origin.z + distance);
			// The distance box is a square in x and z around the origin: origin x 100, z 0 with
			// distance 20 gives x 80..120 and z -20..20.
			if (bounds == null) {
				bounds = distanceBounds;
			} else {
				Optional<AABB> intersection = intersection(bounds, distanceBounds);
				if (intersection.isEmpty()) {
					return Optional.empty();
				}
				bounds = intersection.orElseThrow();
			}
		}
		return Optional.ofNullable(bounds);
	}

	/**
	 * The boxes overlap unless they are disjoint on some axis, and boxes that only touch at a face
	 * still count.
	 */
	private static Optional<AABB> intersection(AABB first, AABB second) {
		double minX = Math.max(first.minX, second.minX);
		double minY = Math.max(first.minY, second.minY);
		double minZ = Math.max(first.minZ, second.minZ);
		double maxX = Math.min(first.maxX, second.maxX);
		double maxY = Math.min(first.maxY, second.maxY);
		double maxZ = Math.min(first.maxZ, second.maxZ);
		if (minX > maxX || minY > maxY || minZ > maxZ) {
			return Optional.empty();
		}
		return Optional.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
	}

	/**
	 * Both edges are inclusive: x 80..120 and z -20..20 map to columns 5..7 and -2..1, giving 3 ×
	 * 4 = 12 keys; any count above maximum returns an empty list.
	 */
	private static List<Long> bucketKeys(AABB bounds, int maximum) {
		int minX = chunkCoordinate(bounds.minX);
		int maxX = chunkCoordinate(bounds.maxX);
		int minZ = chunkCoordinate(bounds.minZ);
		int maxZ = chunkCoordinate(bounds.maxZ);
		long width = (long) maxX - minX + 1L;
		long depth = (long) maxZ - minZ + 1L;
		if (width <= 0L || depth <= 0L || width * depth > maximum) {
			return Collections.emptyList();
		}

		List<Long> keys = new ArrayList<>((int) (width * depth));
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				keys.add(pack(x, z));
			}
		}
		return keys;
	}

	private static int chunkCoordinate(double blockCoordinate) {
		// Flooring rather than truncating maps block -1 to column -1 instead of 0.
		return (int) Math.floor(blockCoordinate / 16.0D);
	}

	/**
	 * The layout matches the packing in AvailableChunkObserver: x is in the low 32 bits and z in
	 * the high 32 bits.
	 */
	private static long pack(int x, int z) {
		return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
	}

	private record IndexedLocation(
			LocationSnapshot location,
			List<Long> bucketKeys,
			boolean large) {
	}
}
