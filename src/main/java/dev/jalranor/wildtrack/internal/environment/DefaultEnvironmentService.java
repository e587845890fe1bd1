/*
 * Keeps a bounded cache of chunk observation snapshots, evicting the least recently used, and
 * answers environment queries from it. accept stores snapshots that carry both heightmaps and
 * biomes, unless the stored revision is newer. query works out which chunks a sample touches and
 * copies those snapshots while holding the lock. It reports any missing chunks, or else samples a
 * profile outside the lock through a SnapshotEnvironmentField built from the copies.
 */
package dev.jalranor.wildtrack.internal.environment;

import dev.jalranor.wildtrack.api.environment.EnvironmentProfile;
import dev.jalranor.wildtrack.api.environment.EnvironmentQuery;
import dev.jalranor.wildtrack.api.environment.EnvironmentQueryResult;
import dev.jalranor.wildtrack.api.environment.EnvironmentQueryStatus;
import dev.jalranor.wildtrack.api.environment.EnvironmentSampler;
import dev.jalranor.wildtrack.api.environment.EnvironmentService;
import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.observation.SnapshotCapability;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class DefaultEnvironmentService implements EnvironmentService {
	private final int maximumSnapshots;
	/**
	 * Access order means both get and put move an entry to the back, so the first key is the least
	 * recently used one.
	 */
	private final LinkedHashMap<SnapshotKey, ChunkObservationSnapshot> snapshots =
			new LinkedHashMap<>(64, 0.75F, true);

	public DefaultEnvironmentService(int maximumSnapshots) {
		if (maximumSnapshots < 1) {
			throw new IllegalArgumentException("Maximum snapshot count must be positive");
		}
		this.maximumSnapshots = maximumSnapshots;
	}

	/**
	 * Returns false without storing when either capability is missing or the cached revision is
	 * higher; an equal revision replaces the cached snapshot.
	 */
	public synchronized boolean accept(ChunkObservationSnapshot snapshot) {
		Objects.requireNonNull(snapshot, "snapshot");
		if (!snapshot.capabilities().containsAll(Set.of(
				SnapshotCapability.HEIGHTMAPS,
				SnapshotCapability.BIOMES
		))) {
			return false;
		}
		SnapshotKey key = new SnapshotKey(snapshot.dimension(), snapshot.chunkPosition().pack());
		ChunkObservationSnapshot current = snapshots.get(key);
		if (current != null && current.revision() > snapshot.revision()) {
			return false;
		}
		snapshots.put(key, snapshot);
		// The entry just stored is the most recently used, and the limit is at least one, so this
		// loop never evicts it.
		while (snapshots.size() > maximumSnapshots) {
			snapshots.remove(snapshots.keySet().iterator().next());
		}
		return true;
	}

	public synchronized void forget(ResourceKey<Level> dimension, ChunkPos chunkPosition) {
		snapshots.remove(new SnapshotKey(dimension, chunkPosition.pack()));
	}

	@Override
	public EnvironmentQueryResult query(EnvironmentQuery query) {
		Objects.requireNonNull(query, "query");
		Set<ChunkPos> required = requiredChunks(query);
		Map<Long, ChunkObservationSnapshot> available = copySnapshots(query.dimension(), required);
		Set<ChunkPos> missing = new HashSet<>();
		for (ChunkPos chunk : required) {
			if (!available.containsKey(chunk.pack())) {
				missing.add(chunk);
			}
		}
		// Any absent chunk ends the query with INSUFFICIENT_DATA and the list of chunks still to
		// observe.
		if (!missing.isEmpty()) {
			return new EnvironmentQueryResult(
					EnvironmentQueryStatus.INSUFFICIENT_DATA,
					Optional.empty(),
					missing
			);
		}

		try {
			// An IllegalStateException from sampling, such as a biome holder with no registry key
			// in SnapshotEnvironmentField, is reported as UNREGISTERED_BIOME.
			EnvironmentProfile profile = EnvironmentSampler.trySample(
					new SnapshotEnvironmentField(available.values()),
					query.blockX(),
					query.blockZ(),
					query.sampleRadius()
			).orElseThrow();
			return new EnvironmentQueryResult(
					EnvironmentQueryStatus.AVAILABLE,
					Optional.of(profile),
					Set.of()
			);
		} catch (IllegalStateException unregistered) {
			return new EnvironmentQueryResult(
					EnvironmentQueryStatus.UNREGISTERED_BIOME,
					Optional.empty(),
					Set.of()
			);
		}
	}

	/**
	 * Synchronized because a get on an access-ordered LinkedHashMap reorders its entries; the
	 * immutable result is keyed by packed chunk.
	 */
	private synchronized Map<Long, ChunkObservationSnapshot> copySnapshots(
			ResourceKey<Level> dimension,
			Set<ChunkPos> required
	) {
		Map<Long, ChunkObservationSnapshot> copies = new HashMap<>();
		for (ChunkPos chunk : required) {
			ChunkObservationSnapshot snapshot = snapshots.get(new SnapshotKey(dimension, chunk.pack()));
			if (snapshot != null) {
				copies.put(chunk.pack(), snapshot);
			}
		}
		return Map.copyOf(copies);
	}

	/**
	 * Probes a 3 by 3 grid of block columns at the centre and at plus and minus the radius, giving
	 * between 1 and 9 chunks. Example: x 20, z -3, radius 8 gives x 12, 20, 28 in chunks 0, 1, 1
	 * and z -11, -3, 5 in chunks -1, -1, 0, so four chunks.
	 */
	private static Set<ChunkPos> requiredChunks(EnvironmentQuery query) {
		int[] xs = new int[]{
				query.blockX() - query.sampleRadius(),
				query.blockX(),
				query.blockX() + query.sampleRadius()
		};
		int[] zs = new int[]{
				query.blockZ() - query.sampleRadius(),
				query.blockZ(),
				query.blockZ() + query.sampleRadius()
		};
		Set<ChunkPos> chunks = new HashSet<>();
		for (int x : xs) {
			for (int z : zs) {
				// floorDiv rounds negative coordinates down, so block -1 falls in chunk -1 rather
				// than chunk 0.
				chunks.add(new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
			}
		}
		return Set.copyOf(chunks);
	}

	/**
	 * Identifies a cached snapshot by its dimension and packed chunk position.
	 */
	private record SnapshotKey(ResourceKey<Level> dimension, long packedChunk) {
	}
}
