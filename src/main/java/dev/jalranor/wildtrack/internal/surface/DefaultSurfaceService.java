/*
 * Keeps a bounded, per-dimension cache of surface chunk snapshots and answers surface queries from
 * it. Snapshots come in through accept, which rejects older revisions and evicts the least
 * recently used entries once the cap is passed; forget drops one chunk. A query works out which
 * chunks it needs, copies those snapshots under the service lock, and then samples outside the
 * lock through a SurfaceField view over that copy. If any needed chunk is absent, the result lists
 * the missing chunks and holds no profile.
 */
package dev.jalranor.wildtrack.internal.surface;

import dev.jalranor.wildtrack.api.surface.SurfaceCell;
import dev.jalranor.wildtrack.api.surface.SurfaceChunkSnapshot;
import dev.jalranor.wildtrack.api.surface.SurfaceField;
import dev.jalranor.wildtrack.api.surface.SurfaceProfile;
import dev.jalranor.wildtrack.api.surface.SurfaceQuery;
import dev.jalranor.wildtrack.api.surface.SurfaceQueryResult;
import dev.jalranor.wildtrack.api.surface.SurfaceQueryStatus;
import dev.jalranor.wildtrack.api.surface.SurfaceSampler;
import dev.jalranor.wildtrack.api.surface.SurfaceService;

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

public final class DefaultSurfaceService implements SurfaceService {
    private final int maximumSnapshots;
    /**
     * Access-ordered map: each get or put moves its entry to the end, so the first key in
     * iteration order is the least recently used. Lookups made by queries also count as use and
     * keep those entries alive.
     */
    private final LinkedHashMap<SnapshotKey, SurfaceChunkSnapshot> snapshots = new LinkedHashMap<>(64, 0.75F, true);

    public DefaultSurfaceService(int maximumSnapshots) {
        if (maximumSnapshots < 1) throw new IllegalArgumentException("Maximum snapshot count must be positive");
        this.maximumSnapshots = maximumSnapshots;
    }

    /**
     * Returns false only when a stored snapshot for the same dimension and chunk has a strictly
     * higher revision. An equal revision replaces the stored one.
     */
    public synchronized boolean accept(SurfaceChunkSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        SnapshotKey key = new SnapshotKey(snapshot.dimension(), snapshot.chunkPosition().pack());
        SurfaceChunkSnapshot current = snapshots.get(key);
        if (current != null && current.revision() > snapshot.revision()) return false;
        snapshots.put(key, snapshot);
        // The entry just put sits at the end of the access order and the cap is at least 1, so
        // this loop never evicts the snapshot it has just stored.
        while (snapshots.size() > maximumSnapshots) {
            snapshots.remove(snapshots.keySet().iterator().next());
        }
        return true;
    }

    public synchronized void forget(ResourceKey<Level> dimension, ChunkPos chunkPosition) {
        snapshots.remove(new SnapshotKey(dimension, chunkPosition.pack()));
    }

    /**
     * Not synchronized as a whole: only copySnapshots holds the lock. Sampling then reads an
     * immutable copy, so concurrent accept or forget calls cannot change what this query sees.
     */
    @Override
    public SurfaceQueryResult query(SurfaceQuery query) {
        Set<ChunkPos> required = requiredChunks(query);
        Map<Long, SurfaceChunkSnapshot> available = copySnapshots(query.dimension(), required);
        Set<ChunkPos> missing = new HashSet<>();
        for (ChunkPos chunk : required) {
            if (!available.containsKey(chunk.pack())) {
                missing.add(chunk);
            }
        }
        // Any gap makes the query fail as a whole. The caller gets every missing chunk at once
        // rather than a partial profile.
        if (!missing.isEmpty()) {
            return new SurfaceQueryResult(SurfaceQueryStatus.INSUFFICIENT_DATA, Optional.empty(), missing);
        }
        SurfaceField field = new SurfaceField() {
            @Override
            public boolean contains(int blockX, int blockZ) {
                // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1, not
                // chunk 0.
                return available.containsKey(ChunkPos.pack(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16)));
            }

            @Override
            public SurfaceCell cell(int blockX, int blockZ) {
                SurfaceChunkSnapshot snapshot = available.get(ChunkPos.pack(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16)));
                // floorMod gives the local coordinate in 0..15. For example, block -1 becomes
                // local 15 in chunk -1.
                return snapshot.cell(Math.floorMod(blockX, 16), Math.floorMod(blockZ, 16));
            }
        };
        // All required chunks are known to be present here. If trySample still returns empty,
        // orElseThrow raises NoSuchElementException to the caller.
        SurfaceProfile profile = SurfaceSampler.trySample(field, query.blockX(), query.blockZ(), query.sampleRadius()).orElseThrow();
        return new SurfaceQueryResult(SurfaceQueryStatus.AVAILABLE, Optional.of(profile), Set.of());
    }

    private synchronized Map<Long, SurfaceChunkSnapshot> copySnapshots(ResourceKey<Level> dimension,
                                                                       Set<ChunkPos> required) {
        Map<Long, SurfaceChunkSnapshot> found = new HashMap<>();
        for (ChunkPos chunk : required) {
            SurfaceChunkSnapshot snapshot = snapshots.get(new SnapshotKey(dimension, chunk.pack()));
            if (snapshot != null) {
                found.put(chunk.pack(), snapshot);
            }
        }
        return Map.copyOf(found);
    }

    /**
     * Takes the nine points formed by the centre and the offsets of plus and minus sampleRadius on
     * each axis, and collects the chunk of each. For example, blockX 20 with radius 8 gives x
     * values 12, 20 and 28, which fall in chunks 0, 1 and 1. The set removes the duplicate chunk.
     */
    private static Set<ChunkPos> requiredChunks(SurfaceQuery query) {
        int[] xs = {query.blockX() - query.sampleRadius(), query.blockX(), query.blockX() + query.sampleRadius()};
        int[] zs = {query.blockZ() - query.sampleRadius(), query.blockZ(), query.blockZ() + query.sampleRadius()};
        Set<ChunkPos> chunks = new HashSet<>();
        for (int x : xs) {
            for (int z : zs) {
                chunks.add(new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
            }
        }
        return Set.copyOf(chunks);
    }

    /**
     * Dimension plus packed chunk coordinates, so the same chunk position in two dimensions is
     * cached separately.
     */
    private record SnapshotKey(ResourceKey<Level> dimension, long packedChunk) {
    }
}
