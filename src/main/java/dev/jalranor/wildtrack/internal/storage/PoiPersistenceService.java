/*
 * Buffers POI upserts and deletions in memory and hands them to a PoiRecordFileStore in bounded
 * batches, one store call per mutation. start opens the store and returns the records it restores.
 * upsert and delete queue work by stable ID, flushTick drains up to the per-tick limit, and stop
 * drains the rest and closes the store. All public methods synchronize on the instance, and that
 * one lock guards the queue and the counters. Mutations queued before start or after stop are
 * ignored.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.internal.location.VanillaPoiProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Owns the POI store lifecycle and coalesces block/ticket churn into bounded
 * file mutations. A later event for the same stable {@link LocationId}
 * replaces the earlier pending mutation; deletion and re-placement therefore
 * collapse to one durable operation.
 */
public final class PoiPersistenceService {
    private final int maximumPending;
    private final int maximumWritesPerTick;
    /**
     * Insertion order is the queue order: flush writes from the front and eviction removes from
     * the front.
     */
    private final LinkedHashMap<LocationId, Mutation> pending = new LinkedHashMap<>();

    private PoiRecordFileStore store;
    private long written;
    private long restored;
    private long dropped;
    private long failures;

    public PoiPersistenceService(int maximumPending, int maximumWritesPerTick) {
        if (maximumPending < 1 || maximumWritesPerTick < 1) {
            throw new IllegalArgumentException("Limits must be positive");
        }
        this.maximumPending = maximumPending;
        this.maximumWritesPerTick = maximumWritesPerTick;
    }

    public synchronized List<VanillaPoiProvider.StoredPoi> start(Path root) {
        if (store != null) {
            throw new IllegalStateException("POI persistence is already active");
        }
        store = new PoiRecordFileStore(root);
        pending.clear();
        // The counters reset on every start, so Status covers only the current session, and start
        // may be called again after stop.
        written = restored = dropped = failures = 0L;
        try {
            List<VanillaPoiProvider.StoredPoi> records = store.loadAll();
            restored = records.size();
            return records;
        } catch (IOException exception) {
            // A failed load still leaves the store active, so later mutations are still queued and
            // appended.
            failures++;
            return List.of();
        }
    }

    public synchronized void upsert(VanillaPoiProvider.StoredPoi poi) {
        enqueue(VanillaPoiProvider.poiId(poi.dimension(), poi.type(), poi.position()),
                new Mutation(poi));
    }

    public synchronized void delete(LocationId id) {
        enqueue(id, new Mutation(null));
    }

    public synchronized Status flushTick() {
        flush(maximumWritesPerTick);
        return status();
    }

    public synchronized Status stop() {
        // Tries to write everything queued. If a write fails, flush returns early and the clear
        // below discards whatever is still pending.
        flush(Math.max(1, pending.size()));
        Status result = status();
        store = null;
        pending.clear();
        return result;
    }

    public synchronized Status status() {
        return new Status(store != null, pending.size(), written, restored, dropped, failures);
    }

    private void enqueue(LocationId id, Mutation mutation) {
        if (store == null) {
            return;
        }
        // Removing first moves a re-queued ID to the back, because a plain put would keep its old
        // position. For example, pending A,B followed by another event for A leaves B,A.
        pending.remove(id);
        pending.put(id, mutation);
        // With maximumPending 2 and pending B,A, queuing C gives B,A,C, then B is evicted and
        // dropped becomes 1. The new entry is never the one evicted, because the limit is at least
        // 1.
        while (pending.size() > maximumPending) {
            pending.remove(pending.keySet().iterator().next());
            dropped++;
        }
    }

    private void flush(int maximum) {
        if (store == null) {
            return;
        }
        for (int index = 0; index < maximum && !pending.isEmpty(); index++) {
            var entry = pending.entrySet().iterator().next();
            pending.remove(entry.getKey());
            try {
                if (entry.getValue().poi() == null) {
                    store.delete(entry.getKey());
                } else {
                    store.upsert(entry.getValue().poi());
                }
                written++;
            } catch (IOException exception) {
                failures++;
                // The failed mutation goes back at the end of the order and the batch stops, so
                // each flush makes at most one failing attempt.
                pending.putIfAbsent(entry.getKey(), entry.getValue());
                return;
            }
        }
    }

    private record Mutation(VanillaPoiProvider.StoredPoi poi) {
    }

    public record Status(boolean active, int pendingWrites, long totalWritten,
                         long totalRestored, long droppedWrites, long failures) {
    }
}
