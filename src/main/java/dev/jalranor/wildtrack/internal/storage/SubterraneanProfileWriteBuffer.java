package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;

import java.io.IOException;
import java.util.LinkedHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Bounded queue of profiles waiting to be written. A newer profile of the same chunk replaces the
 * pending one; past the bound the oldest is dropped and counted.
 */
final class SubterraneanProfileWriteBuffer {
    private final int maximumPending;
    /**
     * Insertion order doubles as age. The oldest entry is written first and dropped first.
     */
    private final LinkedHashMap<Key, SubterraneanProfile> pending = new LinkedHashMap<>();
    private int lastWritten;
    private long dropped;
    private long failures;
    private long totalWritten;

    SubterraneanProfileWriteBuffer(int maximumPending) {
        if (maximumPending < 1) {
            throw new IllegalArgumentException("Pending limit must be positive");
        }
        this.maximumPending = maximumPending;
    }

    boolean enqueue(SubterraneanProfile profile) {
        var key = new Key(profile.dimension(), profile.chunkPosition());
        pending.remove(key);
        pending.put(key, profile);
        while (pending.size() > maximumPending) {
            pending.remove(pending.keySet().iterator().next());
            dropped++;
        }
        return true;
    }

    /**
     * Writes at most maximumWrites profiles, oldest first. A failed write is counted, stays
     * pending in its place, and ends this flush.
     */
    FlushReport flush(Writer writer, int maximumWrites) {
        lastWritten = 0;
        while (lastWritten < maximumWrites && !pending.isEmpty()) {
            var entry = pending.entrySet().iterator().next();
            try {
                writer.write(entry.getValue());
            } catch (IOException exception) {
                failures++;
                break;
            }
            pending.remove(entry.getKey());
            lastWritten++;
            totalWritten++;
        }
        return stats();
    }

    FlushReport stats() {
        return new FlushReport(lastWritten, pending.size(), dropped, failures, totalWritten);
    }

    @FunctionalInterface
    interface Writer {
        void write(SubterraneanProfile profile) throws IOException;
    }

    /** written counts the last flush; the rest are totals since the buffer was made. */
    record FlushReport(int written, int remaining, long dropped, long failures, long totalWritten) {
    }

    private record Key(ResourceKey<Level> dimension, ChunkPos chunk) {
    }
}
