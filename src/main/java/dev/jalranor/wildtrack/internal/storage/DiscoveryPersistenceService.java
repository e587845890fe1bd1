/*
 * Collects record upserts and deletes per subject, dimension and location, keeps only the latest
 * change for each, and writes them to a DiscoveryRecordFileStore in oldest-first order. start
 * opens the store and returns the loaded records; until then, and after stop, incoming changes are
 * ignored. flushTick writes a bounded batch, stop tries to write everything and then closes.
 * Counters for written, restored, dropped and failed operations are reset by start and reported
 * through Status.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.internal.discovery.DefaultDiscoveryService;
import dev.jalranor.wildtrack.internal.discovery.DiscoveryPersistenceSink;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Queues and coalesces discovery mutations for the local record store. */
public final class DiscoveryPersistenceService implements DiscoveryPersistenceSink {
    private final int maximumPending;
    private final int maximumWritesPerTick;
    /**
     * Holds at most one mutation per key. Iteration order is age order, with the oldest first.
     */
    private final LinkedHashMap<Key, Mutation> pending = new LinkedHashMap<>();
    /**
     * A null store means persistence is inactive; enqueue and flush then do nothing.
     */
    private DiscoveryRecordFileStore store;
    private long written;
    private long restored;
    private long dropped;
    private long failures;

    public DiscoveryPersistenceService(int maximumPending, int maximumWritesPerTick) {
        if (maximumPending < 1 || maximumWritesPerTick < 1) {
            throw new IllegalArgumentException("Limits must be positive");
        }
        this.maximumPending = maximumPending;
        this.maximumWritesPerTick = maximumWritesPerTick;
    }

    public synchronized List<DefaultDiscoveryService.DurableRecord> start(Path root) {
        if (store != null) throw new IllegalStateException("Discovery persistence is already active");
        store = new DiscoveryRecordFileStore(root);
        pending.clear();
        written = 0L;
        restored = 0L;
        dropped = 0L;
        failures = 0L;
        // A load failure is counted, and start returns no records, but the store stays active for
        // later writes.
        try {
            List<DefaultDiscoveryService.DurableRecord> records = store.loadAll();
            restored = records.size();
            return records;
        } catch (IOException exception) {
            failures++;
            return List.of();
        }
    }

    @Override
    public synchronized void upsert(DefaultDiscoveryService.DurableRecord record) {
        enqueue(Key.of(record.subject(), record.dimension(), record.location()), new Mutation(record));
    }

    @Override
    public synchronized void delete(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId location) {
        // A null record marks the mutation as a delete.
        enqueue(Key.of(subject, dimension, location), new Mutation(null));
    }

    public synchronized Status flushTick() {
        flush(maximumWritesPerTick);
        return status();
    }

    public synchronized Status stop() {
        // Asks for as many writes as there are queued entries. Whatever remains after a failed
        // write is cleared below without being counted as dropped.
        flush(Math.max(1, pending.size()));
        Status result = status();
        store = null;
        pending.clear();
        return result;
    }

    public synchronized Status status() {
        return new Status(store != null, pending.size(), written, restored, dropped, failures);
    }

    private void enqueue(Key key, Mutation mutation) {
        if (store == null) return;
        // Removing before putting moves an updated key to the tail, so a fresh change is treated
        // as the newest.
        pending.remove(key);
        pending.put(key, mutation);
        // Overflow evicts the oldest entries. With a limit of 2 and A, B pending, upserting A
        // gives order B, A; adding C then gives B, A, C, so B is evicted and dropped becomes 1.
        while (pending.size() > maximumPending) {
            pending.remove(pending.keySet().iterator().next());
            dropped++;
        }
    }

    private void flush(int maximum) {
        if (store == null) return;
        for (int index = 0; index < maximum && !pending.isEmpty(); index++) {
            Map.Entry<Key, Mutation> entry = pending.entrySet().iterator().next();
            // The entry leaves the queue before the write. On an IOException it is re-added at the
            // tail, and the batch stops so the remaining entries wait for the next flush.
            pending.remove(entry.getKey());
            try {
                if (entry.getValue().record() == null) {
                    Key key = entry.getKey();
                    store.delete(key.subject(), key.dimension(), key.location());
                } else {
                    store.upsert(entry.getValue().record());
                }
                written++;
            } catch (IOException exception) {
                failures++;
                pending.putIfAbsent(entry.getKey(), entry.getValue());
                return;
            }
        }
    }

    /**
     * Record equality over subject, dimension and location is what lets a later change replace an
     * earlier queued one.
     */
    private record Key(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId location) {
        static Key of(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId location) {
            return new Key(subject, dimension, location);
        }
    }

    private record Mutation(DefaultDiscoveryService.DurableRecord record) {
    }

    /** Immutable diagnostic counters. */
    public record Status(
            boolean active,
            int pendingWrites,
            long totalWritten,
            long totalRestored,
            long droppedWrites,
            long failures
    ) {
    }
}
