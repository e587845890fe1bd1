/*
 * Schedules and runs per-chunk underground volume scans. schedule and schedulePriority queue a
 * ScanTask per dimension and chunk, and ignore revisions that are not newer than the queued,
 * running or published one. Each captureTick call spends a layer budget across queued tasks in
 * round-robin slices, storing layers in PackedVolumeCache. Once a volume is full, it goes to the
 * executor for fingerprinting and sampling. Results wait in a concurrent queue that publishReady
 * drains, dropping failed or stale results and recording published revisions in a bounded map. The
 * maps and counters are guarded by lock, while cache reads and writes during capture run outside
 * it.
 */
package dev.jalranor.wildtrack.internal.subterranean;

import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanScanPhase;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanScanProgress;
import dev.jalranor.wildtrack.internal.analysis.ChunkRevisionLookup;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Bounded scheduler that captures chunk volumes layer by layer and analyzes them on an executor. */
public final class SubterraneanScanScheduler {
    /**
     * One 16x16 horizontal layer of a chunk, indexed z * 16 + x to match the surface height array.
     */
    private static final int CELLS_PER_LAYER = 256;
    /**
     * Caps how many layers one task captures before it goes to the back of order; with a budget of
     * 10 and two unfinished tasks A and B, A gets 4, B gets 4, then A gets 2.
     */
    private static final int MAXIMUM_LAYERS_PER_TASK_SLICE = 4;

    /**
     * Guards queued, order, running, completedRevisions and every counter below.
     */
    private final Object lock = new Object();
    private final int maximumQueuedTasks;
    private final int maximumCompletedRevisions;
    private final Executor executor;
    private final PackedVolumeCache volumes;
    /**
     * Holds at most one pending task per key, the newest revision requested.
     */
    private final Map<Key, ScanTask> queued = new HashMap<>();
    /**
     * Capture order of queued keys; a key is taken out while its slice is being captured and put
     * back only if its task is unchanged.
     */
    private final ArrayDeque<Key> order = new ArrayDeque<>();
    /**
     * Revision handed to the executor, kept until publishReady drains its result, so schedule can
     * refuse the same or older revisions meanwhile.
     */
    private final Map<Key, Long> running = new HashMap<>();
    /**
     * Access-ordered (third argument true), so lookups in schedule, knows and scanProgress refresh
     * an entry and trimming evicts the least recently touched key.
     */
    private final LinkedHashMap<Key, Long> completedRevisions = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Written by executor threads without the lock and drained by publishReady.
     */
    private final ConcurrentLinkedQueue<CompletedAnalysis> completed = new ConcurrentLinkedQueue<>();

    /**
     * Running totals reported by stats and only changed under lock.
     */
    private long dropped;
    private long stale;
    private long failed;
    private long published;
    private long capturedLayers;
    private long skippedAirLayers;
    private long rejected;

    /**
     * maximumCachedVolumes is not checked here and is passed straight to the cache.
     */
    public SubterraneanScanScheduler(int maximumQueuedTasks, int maximumCachedVolumes,
            int maximumCompletedRevisions, Executor executor) {
        if (maximumQueuedTasks < 1 || maximumCompletedRevisions < 1) {
            throw new IllegalArgumentException("Subterranean scheduler bounds must be positive");
        }
        this.maximumQueuedTasks = maximumQueuedTasks;
        this.maximumCompletedRevisions = maximumCompletedRevisions;
        this.executor = Objects.requireNonNull(executor, "executor");
        this.volumes = new PackedVolumeCache(maximumCachedVolumes);
    }

    /**
     * The chunk is wrapped, not copied: blocks are read when captureTick reaches each layer, so
     * edits made after scheduling are seen.
     */
    public boolean schedule(ServerLevel level, LevelChunk chunk, long revision,
            int minimumY, int maximumYExclusive, int[] surfaceHeights) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunk, "chunk");
        return schedule(level.dimension(), chunkSource(chunk), revision, minimumY,
                maximumYExclusive, surfaceHeights, false);
    }

    /**
     * Like schedule, but when the queue is full it evicts other queued tasks instead of being
     * refused.
     */
    public boolean schedulePriority(ServerLevel level, LevelChunk chunk, long revision,
            int minimumY, int maximumYExclusive, int[] surfaceHeights) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(chunk, "chunk");
        return schedule(level.dimension(), chunkSource(chunk), revision, minimumY,
                maximumYExclusive, surfaceHeights, true);
    }

    /**
     * One MutableBlockPos is shared by every cell call, so calls on one source must not overlap.
     */
    private static VolumeSource chunkSource(LevelChunk chunk) {
        return new VolumeSource() {
            private final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

            @Override
            public ChunkPos chunk() {
                return chunk.getPos();
            }

            @Override
            public byte cell(int localX, int y, int localZ) {
                // Local coordinates become world coordinates by adding the chunk's minimum block X
                // and Z; chunk X 2 has minimum X 32, so localX 5 reads X 37.
                BlockState state = chunk.getBlockState(position.set(
                        chunk.getPos().getMinBlockX() + localX, y,
                        chunk.getPos().getMinBlockZ() + localZ));
                // 0 = air, 2 = fluid, 1 = solid
                return state.isAir() ? (byte) 0
                        : !state.getFluidState().isEmpty() ? (byte) 2
                                : (byte) 1;
            }

            @Override
            public boolean sectionHasOnlyAir(int y) {
                // A Y outside the chunk's section array counts as all air, so captureLayer returns
                // a zero layer without reading blocks.
                int sectionIndex = chunk.getSectionIndex(y);
                return sectionIndex < 0 || sectionIndex >= chunk.getSections().length
                        || chunk.getSection(sectionIndex).hasOnlyAir();
            }
        };
    }

    /**
     * Package-level overloads take any VolumeSource directly instead of a live chunk.
     */
    boolean schedule(ResourceKey<Level> dimension, VolumeSource source, long revision,
            int minimumY, int maximumYExclusive, int[] surfaceHeights) {
        return schedule(dimension, source, revision, minimumY, maximumYExclusive,
                surfaceHeights, false);
    }

    boolean schedulePriority(ResourceKey<Level> dimension, VolumeSource source, long revision,
            int minimumY, int maximumYExclusive, int[] surfaceHeights) {
        return schedule(dimension, source, revision, minimumY, maximumYExclusive,
                surfaceHeights, true);
    }

    /**
     * All public and package entry points end here; priority only changes what happens when the
     * queue is full.
     */
    private boolean schedule(ResourceKey<Level> dimension, VolumeSource source, long revision,
            int minimumY, int maximumYExclusive, int[] surfaceHeights, boolean priority) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(source, "source");
        if (revision < 1L) {
            throw new IllegalArgumentException("Subterranean scan revision must be positive");
        }
        if (surfaceHeights.length != CELLS_PER_LAYER) {
            throw new IllegalArgumentException("Surface height field must contain 256 values");
        }
        Key key = new Key(dimension, source.chunk());
        synchronized (lock) {
            // A request is dropped unless it is strictly newer than each revision known for the
            // key; an equal revision counts as already handled.
            ScanTask existing = queued.get(key);
            if (existing != null && existing.revision() >= revision) {
                return false;
            }
            Long runningRevision = running.get(key);
            if (runningRevision != null && runningRevision >= revision) {
                return false;
            }
            Long completedRevision = completedRevisions.get(key);
            if (completedRevision != null && completedRevision >= revision) {
                return false;
            }
            // Runs before the capacity check, so an older queued task always frees its own slot
            // and a newer revision of a queued chunk is accepted even when the queue is full.
            removeQueued(key);
            completedRevisions.remove(key);
            // If the key was not queued, a full queue refuses a normal request, after the
            // published revision has already been forgotten.
            if (queued.size() >= maximumQueuedTasks && !priority) {
                rejected += 1L;
                return false;
            }
            // Priority requests evict from the tail of order, the most recently added or requeued
            // tasks, and discard their partial volumes; the null check stops if order runs empty.
            while (queued.size() >= maximumQueuedTasks) {
                Key evicted = order.pollLast();
                if (evicted == null) {
                    break;
                }
                if (queued.remove(evicted) != null) {
                    volumes.remove(evicted.dimension(), evicted.chunk());
                    dropped += 1L;
                }
            }
            queued.put(key, new ScanTask(source, revision, minimumY, maximumYExclusive,
                    surfaceHeights.clone()));
            order.addLast(key);
            return true;
        }
    }

    /**
     * True only when this exact revision is queued, running or published.
     */
    public boolean knows(ResourceKey<Level> dimension, ChunkPos chunk, long revision) {
        Key key = new Key(dimension, chunk);
        synchronized (lock) {
            ScanTask task = queued.get(key);
            return task != null && task.revision() == revision
                    || Objects.equals(running.get(key), revision)
                    || Objects.equals(completedRevisions.get(key), revision);
        }
    }

    public boolean hasQueueCapacity() {
        synchronized (lock) {
            return queued.size() < maximumQueuedTasks;
        }
    }

    /**
     * Puts a queued key at the head of order so the next captureTick starts with it; does nothing
     * for keys that are not queued.
     */
    public void prioritize(ResourceKey<Level> dimension, ChunkPos chunk) {
        Key key = new Key(dimension, chunk);
        synchronized (lock) {
            if (queued.containsKey(key)) {
                order.remove(key);
                order.addFirst(key);
            }
        }
    }

    /**
     * Drops the queued task and its partial volume and forgets the published revision; an analysis
     * already on the executor still reaches publishReady.
     */
    public void pause(ResourceKey<Level> dimension, ChunkPos chunk) {
        synchronized (lock) {
            Key key = new Key(dimension, chunk);
            removeQueued(key);
            completedRevisions.remove(key);
        }
    }

    /**
     * Block reads happen on the calling thread and only analysis is sent to the executor; the
     * return value counts captured layers, all-air layers included.
     */
    public int captureTick(int maximumLayers) {
        if (maximumLayers < 1) {
            throw new IllegalArgumentException("Subterranean layer budget must be positive");
        }
        int captured = 0;
        while (captured < maximumLayers) {
            Key key;
            ScanTask task;
            synchronized (lock) {
                key = order.pollFirst();
                task = key == null ? null : queued.get(key);
            }
            // An empty order ends the tick even when budget remains.
            if (task == null) {
                break;
            }
            // The last slice of a tick is shortened to the remaining budget.
            int slice = Math.min(MAXIMUM_LAYERS_PER_TASK_SLICE, maximumLayers - captured);
            boolean complete = false;
            for (int layer = 0; layer < slice; layer++) {
                // Progress is asked for again before every layer, and the layer written goes to
                // progress.nextY.
                PackedVolumeCache.Progress progress = volumes.prepare(key.dimension(),
                        key.chunk(), task.revision(), task.minimumY(), task.maximumYExclusive());
                if (progress.complete()) {
                    complete = true;
                    break;
                }
                byte[] cells = captureLayer(task, progress.nextY());
                PackedVolumeCache.Progress updated = volumes.storeLayer(key.dimension(), key.chunk(),
                        task.revision(), progress.nextY(), cells);
                captured++;
                synchronized (lock) {
                    capturedLayers += 1L;
                }
                if (updated.complete()) {
                    complete = true;
                    break;
                }
            }
            // Once a volume is full, its task leaves the capture rotation even if budget remains.
            if (complete) {
                finishCapture(key, task);
            } else {
                synchronized (lock) {
                    // Identity comparison: if schedule replaced or pause removed the task during
                    // the slice, the old key is not put back.
                    if (queued.get(key) == task) {
                        order.addLast(key);
                    }
                }
            }
        }
        return captured;
    }

    /**
     * Cells at or above the column's surface height are forced to air; with a surface height of
     * 70, y 70 gives 0 and y 69 is read from the source.
     */
    private byte[] captureLayer(ScanTask task, int y) {
        byte[] cells = new byte[CELLS_PER_LAYER];
        if (task.source().sectionHasOnlyAir(y)) {
            synchronized (lock) {
                skippedAirLayers += 1L;
            }
            return cells;
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int index = z * 16 + x;
                cells[index] = y >= task.surfaceHeight(index)
                        ? (byte) 0
                        : task.source().cell(x, y, z);
            }
        }
        return cells;
    }

    private void finishCapture(Key key, ScanTask task) {
        // orElseThrow throws NoSuchElementException on the capture thread if the cache does not
        // return a completed volume for this revision.
        PackedVolumeCache.CompletedVolume volume = volumes.completedVolume(key.dimension(),
                key.chunk(), task.revision()).orElseThrow();
        synchronized (lock) {
            // If the task was replaced or paused during capture, it is not analyzed and no running
            // entry is recorded. A newer task that replaced it stays queued.
            if (!queued.remove(key, task)) {
                return;
            }
            order.remove(key);
            running.put(key, task.revision());
        }
        // The key is marked running before the lock is released, and the analysis is sent only
        // after that.
        executor.execute(() -> analyze(key, task, volume));
    }

    /**
     * Any RuntimeException becomes an empty result, which publishReady counts as failed.
     */
    private void analyze(Key key, ScanTask task, PackedVolumeCache.CompletedVolume volume) {
        try {
            ContentFingerprint fingerprint = SubterraneanContentFingerprint.compute(volume.minimumY(),
                    volume.maximumYExclusive(), task.surfaceHeights(), volume.packedCells());
            var profile = SubterraneanSampler.sample(key.dimension(), key.chunk(), task.revision(),
                    fingerprint, volume.minimumY(), volume.maximumYExclusive(),
                    task.surfaceHeights(), volume::cell);
            completed.add(new CompletedAnalysis(key, task.revision(), Optional.of(profile)));
        } catch (RuntimeException exception) {
            completed.add(new CompletedAnalysis(key, task.revision(), Optional.empty()));
        }
    }

    /**
     * Handles at most maximumResults entries; each drained entry counts whether it is published,
     * failed or stale.
     */
    public int publishReady(ChunkRevisionLookup revisions, Consumer<SubterraneanProfile> publisher,
            int maximumResults) {
        Objects.requireNonNull(revisions, "revisions");
        Objects.requireNonNull(publisher, "publisher");
        if (maximumResults < 1) {
            throw new IllegalArgumentException("Publication limit must be positive");
        }
        int handled = 0;
        while (handled < maximumResults) {
            CompletedAnalysis analysis = completed.poll();
            if (analysis == null) {
                break;
            }
            handled++;
            synchronized (lock) {
                // The two-argument remove clears the running entry only if it still holds this
                // revision.
                running.remove(analysis.key(), analysis.revision());
            }
            if (analysis.profile().isEmpty()) {
                synchronized (lock) {
                    failed += 1L;
                }
                continue;
            }
            // A result is stale when the chunk's current revision no longer matches the one
            // captured; it is counted and not published.
            if (revisions.currentRevision(analysis.key().dimension(), analysis.key().chunk())
                    != analysis.revision()) {
                synchronized (lock) {
                    stale += 1L;
                }
                continue;
            }
            // The publisher runs outside the lock.
            publisher.accept(analysis.profile().orElseThrow());
            synchronized (lock) {
                published += 1L;
                // Recording the published revision makes schedule ignore that revision until it is
                // forgotten, paused or trimmed.
                completedRevisions.put(analysis.key(), analysis.revision());
                trimCompletedRevisions();
            }
        }
        return handled;
    }

    public Optional<PackedVolumeCache.Progress> progress(ResourceKey<Level> dimension,
            ChunkPos chunk, long revision) {
        return volumes.progress(dimension, chunk, revision);
    }

    /**
     * A published revision reports unknown, and a running one reports ANALYZING with all layers
     * counted.
     */
    public SubterraneanScanProgress scanProgress(ResourceKey<Level> dimension,
            ChunkPos chunk, long revision) {
        if (revision < 1L) {
            return SubterraneanScanProgress.unknown();
        }
        var key = new Key(dimension, chunk);
        synchronized (lock) {
            if (Objects.equals(completedRevisions.get(key), revision)) {
                return SubterraneanScanProgress.unknown();
            }
            if (Objects.equals(running.get(key), revision)) {
                return completedProgress(SubterraneanScanPhase.ANALYZING, revision, key);
            }
            ScanTask task = queued.get(key);
            if (task == null || task.revision() != revision) {
                return SubterraneanScanProgress.unknown();
            }
            var cached = volumes.progress(dimension, chunk, revision);
            int total = task.maximumYExclusive() - task.minimumY();
            // Implies capture runs downward from maximumYExclusive - 1; with range 0..64 and nextY
            // 60, layers 63, 62 and 61 are done, so captured is 3 of 64.
            int captured = cached.map(progress -> progress.maximumYExclusive()
                    - 1 - progress.nextY()).orElse(0);
            return new SubterraneanScanProgress(captured == 0
                    ? SubterraneanScanPhase.QUEUED
                    : SubterraneanScanPhase.CAPTURING, revision, captured, total);
        }
    }

    /**
     * Total comes from the cache and is 0 once the cache no longer holds the volume.
     */
    private SubterraneanScanProgress completedProgress(SubterraneanScanPhase phase,
            long revision, Key key) {
        var cached = volumes.progress(key.dimension(), key.chunk(), revision);
        int total = cached.map(progress -> progress.maximumYExclusive()
                - progress.minimumY()).orElse(0);
        return new SubterraneanScanProgress(phase, revision, total, total);
    }

    /**
     * Forgets the entry only if it still records this exact revision.
     */
    public void forgetCompleted(ResourceKey<Level> dimension, ChunkPos chunk, long revision) {
        var key = new Key(dimension, chunk);
        synchronized (lock) {
            completedRevisions.remove(key, revision);
        }
    }

    public Optional<PackedVolumeCache.CachedSlice> latestSlice(ResourceKey<Level> dimension,
            ChunkPos chunk, long revision) {
        return volumes.latestSlice(dimension, chunk, revision);
    }

    public Stats stats() {
        synchronized (lock) {
            return new Stats(queued.size(), running.size(), completed.size(), volumes.size(),
                    capturedLayers, skippedAirLayers, dropped, rejected, stale, failed, published);
        }
    }

    /**
     * The task's partially captured volume is dropped along with it.
     */
    private void removeQueued(Key key) {
        queued.remove(key);
        order.remove(key);
        volumes.remove(key.dimension(), key.chunk());
    }

    /**
     * The first key in an access-ordered map is the least recently touched, so it is evicted
     * first.
     */
    private void trimCompletedRevisions() {
        while (completedRevisions.size() > maximumCompletedRevisions) {
            completedRevisions.remove(completedRevisions.keySet().iterator().next());
        }
    }

    /**
     * Cell codes follow chunkSource: 0 air, 1 solid, 2 fluid; the default sectionHasOnlyAir
     * returns false, so every layer is read cell by cell.
     */
    interface VolumeSource {
        ChunkPos chunk();
        byte cell(int localX, int y, int localZ);

        default boolean sectionHasOnlyAir(int y) {
            return false;
        }
    }

    public record Stats(int queued, int running, int completedAwaitingPublication,
            int cachedVolumes, long capturedLayers, long skippedAirLayers, long dropped,
            long rejected, long stale, long failed, long published) {}

    /**
     * Identifies a scan by dimension and chunk position; revisions are held apart from it in each
     * map.
     */
    private record Key(ResourceKey<Level> dimension, ChunkPos chunk) {
        private Key {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }
    }

    /**
     * surfaceHeights is copied on construction and in its accessor so callers cannot change it;
     * surfaceHeight reads it without copying for the per-cell loop, and the range must hold at
     * least one layer.
     */
    private record ScanTask(VolumeSource source, long revision, int minimumY,
            int maximumYExclusive, int[] surfaceHeights) {
        private ScanTask {
            Objects.requireNonNull(source, "source");
            if (maximumYExclusive <= minimumY) {
                throw new IllegalArgumentException(
                        "Volume scan range must contain at least one layer");
            }
            surfaceHeights = surfaceHeights.clone();
        }

        @Override
        public int[] surfaceHeights() {
            return surfaceHeights.clone();
        }

        private int surfaceHeight(int index) {
            return surfaceHeights[index];
        }
    }

    /**
     * An empty profile means the analysis threw.
     */
    private record CompletedAnalysis(Key key, long revision,
            Optional<SubterraneanProfile> profile) {}
}
