/*
 * Keeps one atomic revision counter per dimension and packed chunk position in a concurrent map.
 * markChanged creates a counter at zero on first use and increments it atomically, so the first
 * change returns 1; currentRevision reads 0 for chunks never marked or already forgotten.
 */
package dev.jalranor.wildtrack.internal.snapshot;

import dev.jalranor.wildtrack.internal.analysis.ChunkRevisionLookup;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Thread-safe per-chunk revision counters. */
public final class ChunkRevisionTracker implements ChunkRevisionLookup {
    private final ConcurrentHashMap<Key, AtomicLong> revisions = new ConcurrentHashMap<>();

    @Override
    public long currentRevision(ResourceKey<Level> dimension, ChunkPos chunkPosition) {
        AtomicLong revision = revisions.get(new Key(dimension, chunkPosition.pack()));
        return revision == null ? 0L : revision.get();
    }

    public long markChanged(ResourceKey<Level> dimension, ChunkPos chunkPosition) {
        Key key = new Key(dimension, chunkPosition.pack());
        return revisions.computeIfAbsent(key, ignored -> new AtomicLong()).incrementAndGet();
    }

    public void forget(ResourceKey<Level> dimension, ChunkPos chunkPosition) {
        // A later markChanged starts a new counter, so this chunk's revisions restart at 1 and
        // read 0 until then.
        revisions.remove(new Key(dimension, chunkPosition.pack()));
    }

    public int trackedChunks() {
        return revisions.size();
    }

    private record Key(ResourceKey<Level> dimension, long packedChunk) {
        private Key {
            Objects.requireNonNull(dimension, "dimension");
        }
    }
}
