/*
 * Queues generated structure starts and appends them to a StructureStartFileStore in bounded
 * batches, one append per start. start opens the store and returns what it restores, and enqueue
 * adds or replaces a start keyed by dimension, structure and start chunk. flushTick drains up to
 * the per-tick limit, and stop drains the rest before closing. Every public method synchronizes on
 * the instance, which guards the queue and the counters.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.internal.location.VanillaStructureProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Owns the storage lifecycle: opening and closing the file store,
 * rejecting enqueues once closed, and draining at most a bounded number of
 * canonical starts per server tick. Newer generated data for the same stable
 * identity replaces older pending data instead of occupying queue space.
 */
public final class StructurePersistenceService {
    private final int maximumPending;
    private final int maximumWritesPerTick;
    private final LinkedHashMap<Key, VanillaStructureProvider.StoredStart> pending =
            new LinkedHashMap<>();

    private StructureStartFileStore store;
    private long written;
    private long restored;
    private long dropped;
    private long failures;

    public StructurePersistenceService(int maximumPending, int maximumWritesPerTick) {
        if (maximumPending < 1 || maximumWritesPerTick < 1) {
            throw new IllegalArgumentException("Limits must be positive");
        }
        this.maximumPending = maximumPending;
        this.maximumWritesPerTick = maximumWritesPerTick;
    }

    public synchronized List<VanillaStructureProvider.StoredStart> start(Path root) {
        if (store != null) {
            throw new IllegalStateException("Structure persistence is already active");
        }
        store = new StructureStartFileStore(root);
        pending.clear();
        // The counters reset on each start, so Status covers only the current session.
        written = restored = dropped = failures = 0L;
        try {
            var records = store.loadAll();
            restored = records.size();
            return records;
        } catch (IOException exception) {
            // A failed load leaves the store active, so new starts are still queued and appended.
            failures++;
            return List.of();
        }
    }

    public synchronized boolean enqueue(VanillaStructureProvider.StoredStart start) {
        if (store == null) {
            return false;
        }
        var key = Key.of(start);
        // Removing first moves a replaced start to the back, because put alone would keep its old
        // position.
        pending.remove(key);
        pending.put(key, start);
        // Evicts from the front. The new start is never evicted because the limit is at least 1,
        // so true is returned even when an older start was dropped.
        while (pending.size() > maximumPending) {
            pending.remove(pending.keySet().iterator().next());
            dropped++;
        }
        return true;
    }

    public synchronized Status flushTick() {
        flush(maximumWritesPerTick);
        return status();
    }

    public synchronized Status stop() {
        // After a failed append, flush returns early and the clear below discards the starts still
        // pending.
        flush(Math.max(1, pending.size()));
        var status = status();
        store = null;
        pending.clear();
        return status;
    }

    public synchronized Status status() {
        return new Status(store != null, pending.size(), written, restored, dropped, failures);
    }

    private void flush(int maximum) {
        if (store == null) {
            return;
        }
        for (var index = 0; index < maximum && !pending.isEmpty(); index++) {
            var entry = pending.entrySet().iterator().next();
            pending.remove(entry.getKey());
            try {
                store.append(entry.getValue());
                written++;
            } catch (IOException exception) {
                failures++;
                // The failed start goes back at the end of the order and the batch stops, so each
                // flush makes at most one failing attempt.
                pending.putIfAbsent(entry.getKey(), entry.getValue());
                return;
            }
        }
    }

    /**
     * Compares dimension and structure as strings and the chunk as its packed long, so two starts
     * match when all three are equal.
     */
    private record Key(String dimension, String structure, long chunk) {
        static Key of(VanillaStructureProvider.StoredStart start) {
            return new Key(start.dimension().toString(), start.structure().toString(),
                    start.startChunk().pack());
        }
    }

    public record Status(boolean active, int pendingWrites, long totalWritten,
                         long totalRestored, long droppedWrites, long failures) {
    }
}
