/*
 * Queues alias-to-canonical pairs and appends each pair as one entry of two strings to
 * aliases.wta, a bounded number per flushTick. start opens the log and returns every saved pair,
 * with later entries for an alias replacing earlier ones. enqueue before start or after stop is
 * ignored. stop writes everything still queued and leaves the service inactive.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.location.LocationId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Saves location aliases (alias to canonical id) through a bounded queue, drained a bounded number
 * of writes per tick. It is inactive until start and again after stop.
 */
public final class LocationAliasPersistenceService {
    private static final int FILE_MAGIC = 0x5754_4146; // WTAF
    private static final int ENTRY_MAGIC = 0x5754_4131; // WTA1
    private static final int MAXIMUM_PAYLOAD_BYTES = 64 * 1024;

    private final int maximumPending;
    private final int maximumWritesPerTick;
    /**
     * Insertion order doubles as age. The oldest entry is flushed first and dropped first.
     */
    private final LinkedHashMap<LocationId, LocationId> pending = new LinkedHashMap<>();
    private AppendLog store;
    private long written;
    /**
     * The number of aliases returned by the last successful start.
     */
    private long restored;
    private long dropped;
    private long failures;

    public LocationAliasPersistenceService(int maximumPending, int maximumWritesPerTick) {
        if (maximumPending < 1 || maximumWritesPerTick < 1) {
            throw new IllegalArgumentException("Limits must be positive");
        }
        this.maximumPending = maximumPending;
        this.maximumWritesPerTick = maximumWritesPerTick;
    }

    /**
     * Returns the saved aliases, the later entry for an alias winning. A load failure is counted
     * and yields no aliases, but the store stays active for writes.
     */
    public synchronized Map<LocationId, LocationId> start(Path root) {
        if (store != null) {
            throw new IllegalStateException("Location alias persistence is already active");
        }
        store = new AppendLog(root.toAbsolutePath().normalize().resolve("aliases.wta"),
                FILE_MAGIC, ENTRY_MAGIC, MAXIMUM_PAYLOAD_BYTES);
        pending.clear();
        written = restored = dropped = failures = 0L;
        var aliases = new LinkedHashMap<LocationId, LocationId>();
        try {
            for (byte[] payload : store.readAll()) {
                // Each payload holds the alias id and then the canonical id, in the order flush
                // writes them.
                try (var input = new DataInputStream(new ByteArrayInputStream(payload))) {
                    aliases.put(new LocationId(Identifier.parse(input.readUTF())),
                            new LocationId(Identifier.parse(input.readUTF())));
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            // One failing entry discards every alias read so far. This path returns an immutable
            // empty map, where success returns a new mutable map.
            failures++;
            return Map.of();
        }
        restored = aliases.size();
        return aliases;
    }

    public synchronized void enqueue(LocationId alias, LocationId canonical) {
        if (store == null) {
            return;
        }
        // Removing first makes a repeated alias the newest entry, and its latest canonical id
        // replaces the queued one, so only that id is written. Example with maximumPending 1:
        // enqueuing a and then b drops a.
        pending.remove(alias);
        pending.put(alias, canonical);
        while (pending.size() > maximumPending) {
            pending.remove(pending.keySet().iterator().next());
            dropped++;
        }
    }

    public synchronized Status flushTick() {
        flush(maximumWritesPerTick);
        return status();
    }

    public synchronized Status stop() {
        // Writes every queued alias unless a write fails, in which case the clear below discards
        // what remains. The status is taken before store is cleared, so it still reports active.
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
        // Oldest first, stopping at the limit or when the queue is empty.
        for (var index = 0; index < maximum && !pending.isEmpty(); index++) {
            var entry = pending.entrySet().iterator().next();
            pending.remove(entry.getKey());
            try {
                var bytes = new ByteArrayOutputStream(128);
                try (var output = new DataOutputStream(bytes)) {
                    output.writeUTF(entry.getKey().toString());
                    output.writeUTF(entry.getValue().toString());
                }
                // The alias is already out of the queue, so on failure the catch below reinserts
                // it at the newest end and ends this flush.
                store.append(bytes.toByteArray());
                written++;
            } catch (IOException exception) {
                failures++;
                pending.putIfAbsent(entry.getKey(), entry.getValue());
                return;
            }
        }
    }

    public record Status(boolean active, int pendingWrites, long totalWritten,
                         long totalRestored, long dropped, long failures) {
    }
}
