/*
 * Caches chunk observation snapshots that carry heightmaps, up to a fixed count with
 * least-recently-used eviction, and answers terrain height queries from them. Snapshots enter
 * through accept, which refuses snapshots without heightmaps and older revisions; forget removes
 * one chunk. A query copies the snapshots of the chunks it needs under the lock, reports any
 * missing chunks, and otherwise samples outside the lock through a SnapshotHeightField built from
 * that copy. An IllegalStateException raised while sampling is turned into an
 * unsupported-heightmap result.
 */
package dev.jalranor.wildtrack.internal.terrain;

import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.observation.SnapshotCapability;
import dev.jalranor.wildtrack.api.terrain.TerrainQuery;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryResult;
import dev.jalranor.wildtrack.api.terrain.TerrainSampler;
import dev.jalranor.wildtrack.api.terrain.TerrainService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class DefaultTerrainService implements TerrainService {
    private final int maximumSnapshots;
    /**
     * Access order is on, so gets and puts, including the lookups made by queries, move entries to
     * the end. The first key is then the next to be evicted.
     */
    private final LinkedHashMap<SnapshotKey, ChunkObservationSnapshot> snapshots =
            new LinkedHashMap<>(64, 0.75F, true);

    public DefaultTerrainService(int maximumSnapshots) {
        if (maximumSnapshots < 1) {
            throw new IllegalArgumentException("Maximum snapshot count must be positive");
        }
        this.maximumSnapshots = maximumSnapshots;
    }

    public synchronized boolean accept(ChunkObservationSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Snapshots without HEIGHTMAPS are refused here, so every stored entry passes the
        // capability check in SnapshotHeightField's constructor.
        if (!snapshot.capabilities().contains(SnapshotCapability.HEIGHTMAPS)) return false;
        SnapshotKey key = new SnapshotKey(snapshot.dimension(), snapshot.chunkPosition().pack());
        ChunkObservationSnapshot current = snapshots.get(key);
        // Only a strictly newer stored revision blocks the update. A snapshot with the same
        // revision overwrites the stored one.
        if (current != null && current.revision() > snapshot.revision()) return false;
        snapshots.put(key, snapshot);
        // The newly put entry is last in access order and the cap is at least 1, so eviction
        // removes only older entries.
        while (snapshots.size() > maximumSnapshots) {
            SnapshotKey eldest = snapshots.keySet().iterator().next();
            snapshots.remove(eldest);
        }
        return true;
    }

    public synchronized void forget(ResourceKey<Level> dimension, ChunkPos chunkPosition) {
        snapshots.remove(new SnapshotKey(dimension, chunkPosition.pack()));
    }

    public synchronized int retainedSnapshots() {
        return snapshots.size();
    }

    @Override
    public TerrainQueryResult query(TerrainQuery query) {
        Objects.requireNonNull(query, "query");
        Set<ChunkPos> required = requiredChunks(query);
        Map<Long, ChunkObservationSnapshot> available = copySnapshots(query.dimension(), required);
        Set<ChunkPos> missing = new HashSet<>();
        for (ChunkPos chunk : required) {
            if (!available.containsKey(chunk.pack())) missing.add(chunk);
        }
        // Any missing chunk ends the query with the full missing set and no sampling.
        if (!missing.isEmpty()) return TerrainQueryResult.insufficientData(missing);

        // The values all match the query dimension through the key, are unique per chunk, and
        // carry heightmaps, so the constructor's checks hold here.
        SnapshotHeightField heightField =
                new SnapshotHeightField(query.dimension(), query.heightmapType(), available.values());
        try {
            return TerrainSampler.trySample(
                            heightField, query.blockX(), query.blockZ(), query.sampleRadius())
                    .map(TerrainQueryResult::available)
                    .orElseThrow();
        } catch (IllegalStateException unsupported) {
            return TerrainQueryResult.unsupportedHeightmap();
        }
    }

    /**
     * Runs under the service lock and returns an immutable map keyed by packed chunk. Later cache
     * changes therefore do not affect a query that is already running.
     */
    private synchronized Map<Long, ChunkObservationSnapshot> copySnapshots(
            ResourceKey<Level> dimension, Set<ChunkPos> required) {
        Map<Long, ChunkObservationSnapshot> copies = new HashMap<>();
        for (ChunkPos chunk : required) {
            ChunkObservationSnapshot snapshot =
                    snapshots.get(new SnapshotKey(dimension, chunk.pack()));
            if (snapshot != null) copies.put(chunk.pack(), snapshot);
        }
        return Map.copyOf(copies);
    }

    /**
     * Needs the chunks holding the centre and the eight points at plus or minus sampleRadius on
     * each axis. For example, a radius of 0 yields only the centre's chunk.
     */
    private static Set<ChunkPos> requiredChunks(TerrainQuery query) {
        int[] xs = {
            query.blockX() - query.sampleRadius(),
            query.blockX(),
            query.blockX() + query.sampleRadius()
        };
        int[] zs = {
            query.blockZ() - query.sampleRadius(),
            query.blockZ(),
            query.blockZ() + query.sampleRadius()
        };
        Set<ChunkPos> chunks = new HashSet<>();
        for (int x : xs) {
            for (int z : zs) {
                chunks.add(new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
            }
        }
        return Set.copyOf(chunks);
    }

    /**
     * Keys include the dimension, so equal chunk positions in different dimensions do not collide.
     */
    private record SnapshotKey(ResourceKey<Level> dimension, long packedChunk) {}
}
