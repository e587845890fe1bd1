/*
 * Keeps a bounded cache of per-chunk watercourse analyses and answers single-chunk and
 * connected-region queries from it. accept analyzes a surface snapshot, with biome evidence when
 * environment data is supplied, and stores the result unless a newer revision is already held. The
 * least recently used chunks are evicted past the cap. region walks breadth first from the origin
 * across faces whose boundary evidence connects, records unanalyzed neighbours as frontier, and
 * stops at the query's chunk limit.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.WatercourseFragment;
import dev.jalranor.wildtrack.api.classification.WatercourseFrontier;
import dev.jalranor.wildtrack.api.classification.WatercourseQueryResult;
import dev.jalranor.wildtrack.api.classification.WatercourseQueryStatus;
import dev.jalranor.wildtrack.api.classification.WatercourseRegion;
import dev.jalranor.wildtrack.api.classification.WatercourseRegionQuery;
import dev.jalranor.wildtrack.api.classification.WatercourseRegionQueryResult;
import dev.jalranor.wildtrack.api.classification.WatercourseService;
import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;
import dev.jalranor.wildtrack.api.surface.SurfaceChunkSnapshot;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class DefaultWatercourseService implements WatercourseService {

    private final int maximumChunks;
    /**
     * The true flag selects access order: every get or put moves the key to the end, so the first
     * key is the least recently used, and queries also keep chunks from eviction.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(64, 0.75F, true);

    public DefaultWatercourseService(int maximumChunks) {
        if (maximumChunks < 1) {
            throw new IllegalArgumentException("Maximum watercourse chunk count must be positive");
        }
        this.maximumChunks = maximumChunks;
    }

    public synchronized boolean accept(SurfaceChunkSnapshot snapshot) {
        // Without environment data the analysis runs with unknown biome evidence.
        return accept(snapshot, WatercourseBiomeEvidence.UNKNOWN);
    }

    public synchronized boolean accept(
            SurfaceChunkSnapshot snapshot,
            ChunkObservationSnapshot environment
    ) {
        return accept(snapshot, WatercourseBiomeEvidence.sample(snapshot, environment));
    }

    private boolean accept(SurfaceChunkSnapshot snapshot, WatercourseBiomeEvidence biomes) {
        Objects.requireNonNull(snapshot, "snapshot");
        Key key = new Key(snapshot.dimension(), snapshot.chunkPosition());
        Entry current = entries.get(key);
        // An older revision is rejected; an equal one re-analyzes and replaces the entry.
        if (current != null && current.revision() > snapshot.revision()) {
            return false;
        }
        // An analysis with no fragment is still stored, and queries report it as no watercourse
        // rather than unknown.
        entries.put(key, new Entry(
                snapshot.revision(),
                SurfaceWatercourseAnalyzer.analyze(snapshot, biomes)
        ));
        // Evicts least recently used entries until within the cap.
        while (entries.size() > maximumChunks) {
            entries.remove(entries.keySet().iterator().next());
        }
        return true;
    }

    /**
     * A forgotten chunk becomes unknown again, and region walks then list it as frontier.
     */
    public synchronized void forget(ResourceKey<Level> dimension, ChunkPos chunk) {
        entries.remove(new Key(Objects.requireNonNull(dimension, "dimension"), Objects.requireNonNull(chunk, "chunk")));
    }

    @Override
    public synchronized WatercourseQueryResult query(ResourceKey<Level> dimension, ChunkPos chunk) {
        Entry entry = entries.get(new Key(
                Objects.requireNonNull(dimension, "dimension"),
                Objects.requireNonNull(chunk, "chunk")
        ));
        if (entry == null) {
            return WatercourseQueryResult.unknown();
        }
        // DETECTED when the stored analysis holds a fragment; a chunk never analyzed got the
        // unknown result above.
        return new WatercourseQueryResult(
                entry.fragment().isPresent() ? WatercourseQueryStatus.DETECTED : WatercourseQueryStatus.NO_WATERCOURSE,
                entry.revision(),
                entry.fragment()
        );
    }

    @Override
    public synchronized int retainedChunks() {
        return entries.size();
    }

    @Override
    public synchronized WatercourseRegionQueryResult region(WatercourseRegionQuery query) {
        Objects.requireNonNull(query, "query");
        // An unknown origin and an origin without a fragment return distinct statuses and no
        // region.
        Entry origin = entries.get(new Key(query.dimension(), query.origin()));
        if (origin == null) {
            return new WatercourseRegionQueryResult(WatercourseQueryStatus.UNKNOWN, Optional.empty());
        }
        if (origin.fragment().isEmpty()) {
            return new WatercourseRegionQueryResult(WatercourseQueryStatus.NO_WATERCOURSE, Optional.empty());
        }

        // Insertion-ordered sets and maps keep chunks, revisions and frontier in visiting order.
        ArrayDeque<ChunkPos> queue = new ArrayDeque<>();
        LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
        LinkedHashMap<ChunkPos, Long> revisions = new LinkedHashMap<>();
        LinkedHashSet<WatercourseFrontier> frontier = new LinkedHashSet<>();
        queue.add(query.origin());
        double widthTotal = 0.0;
        double confidenceTotal = 0.0;
        boolean truncated = false;

        while (!queue.isEmpty()) {
            ChunkPos chunk = queue.removeFirst();
            if (chunks.contains(chunk)) {
                continue;
            }
            // Reaching the limit with a chunk still to visit marks the result truncated and ends
            // the walk.
            if (chunks.size() >= query.maximumChunks()) {
                truncated = true;
                break;
            }
            Entry entry = entries.get(new Key(query.dimension(), chunk));
            if (entry == null || entry.fragment().isEmpty()) {
                continue;
            }

            chunks.add(chunk);
            revisions.put(chunk, entry.revision());
            WatercourseFragment fragment = entry.fragment().orElseThrow();
            widthTotal += fragment.approximateWidthBlocks();
            confidenceTotal += fragment.confidence();

            // Faces whose evidence mask is zero are neither followed nor reported as frontier.
            for (CardinalChunkFace face : CardinalChunkFace.values()) {
                int mask = fragment.boundaryEvidence().mask(face);
                if (mask == 0) {
                    continue;
                }
                ChunkPos neighbor = new ChunkPos(chunk.x() + face.chunkOffsetX(), chunk.z() + face.chunkOffsetZ());
                Entry adjacent = entries.get(new Key(query.dimension(), neighbor));
                // A neighbour never analyzed becomes frontier, carrying the count of set bits in
                // this face's mask; one analyzed without a fragment, or whose evidence does not
                // connect, is just not followed.
                if (adjacent == null) {
                    frontier.add(new WatercourseFrontier(chunk, face, neighbor, Integer.bitCount(mask)));
                    continue;
                }
                if (adjacent.fragment()
                        .filter(other -> fragment.boundaryEvidence().connects(face, other.boundaryEvidence()))
                        .isPresent()
                        && !chunks.contains(neighbor) && !queue.contains(neighbor)) {
                    // Counting queued chunks as well as visited ones keeps the queue within the
                    // limit; a connecting neighbour beyond it sets truncated instead. Example:
                    // limit 3 with one visited and two queued refuses a further neighbour.
                    if (chunks.size() + queue.size() < query.maximumChunks()) {
                        queue.addLast(neighbor);
                    } else {
                        truncated = true;
                    }
                }
            }
        }

        // Complete only when no unanalyzed neighbour borders the region and nothing was cut off.
        Completeness completeness = frontier.isEmpty() && !truncated
                ? Completeness.COMPLETE
                : Completeness.PARTIAL;
        // Width and confidence are plain means over the visited chunks.
        WatercourseRegion region = new WatercourseRegion(
                query.dimension(),
                chunks,
                revisions,
                completeness,
                frontier,
                truncated,
                widthTotal / chunks.size(),
                confidenceTotal / chunks.size()
        );
        return new WatercourseRegionQueryResult(WatercourseQueryStatus.DETECTED, Optional.of(region));
    }

    private record Key(ResourceKey<Level> dimension, ChunkPos chunk) {
    }

    private record Entry(long revision, Optional<WatercourseFragment> fragment) {
        private Entry {
            fragment = Objects.requireNonNull(fragment, "fragment");
        }
    }
}
