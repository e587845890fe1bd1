/*
 * Wraps a region file store and a bounded write buffer behind one lock, managing their lifecycle
 * and keeping load statistics. start creates both and resets the load counters; enqueue fills the
 * buffer and flushTick drains it into the store, at most maximumWritesPerTick per call. stop
 * writes everything still pending before discarding both. restore loads the latest persisted
 * profile for a chunk and returns it only when PersistedProfileValidator reports a match against
 * the current fingerprint.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class SubterraneanPersistenceService {
    private final int maximumPending;
    private final int maximumWritesPerTick;
    private SubterraneanRegionFileStore store;
    private SubterraneanProfileWriteBuffer buffer;
    private long loadMatches;
    private long loadRejections;
    private long loadFailures;

    public SubterraneanPersistenceService(int maximumPending, int maximumWritesPerTick) {
        if (maximumPending < 1 || maximumWritesPerTick < 1) {
            throw new IllegalArgumentException("Persistence limits must be positive");
        }
        this.maximumPending = maximumPending;
        this.maximumWritesPerTick = maximumWritesPerTick;
    }

    /**
     * Throws while already started; after stop clears store, the service can be started again.
     */
    public synchronized void start(Path root) {
        if (store != null) {
            throw new IllegalStateException("Subterranean persistence is already active");
        }
        this.store = new SubterraneanRegionFileStore(root);
        this.buffer = new SubterraneanProfileWriteBuffer(maximumPending);
        loadMatches = 0L;
        loadRejections = 0L;
        loadFailures = 0L;
    }

    public synchronized boolean enqueue(SubterraneanProfile profile) {
        // Returns false while stopped, on top of any rejection the buffer itself applies.
        return buffer != null && buffer.enqueue(profile);
    }

    public synchronized Optional<SubterraneanProfile> restore(
        ResourceKey<Level> dimension,
        ChunkPos chunk,
        long currentRevision,
        ContentFingerprint currentFingerprint
    ) {
        if (store == null) {
            return Optional.empty();
        }
        try {
            Optional<SubterraneanProfile> loaded = store.loadLatest(dimension, chunk);
            if (loaded.isEmpty()) {
                return Optional.empty();
            }
            SubterraneanProfile persisted = loaded.orElseThrow();
            // Any result other than MATCH counts as a rejection; a chunk with nothing stored
            // counts as neither a match nor a rejection.
            if (PersistedProfileValidator.validate(
                persisted,
                dimension,
                chunk,
                currentFingerprint
            ) != PersistedProfileValidator.Validation.MATCH) {
                loadRejections++;
                return Optional.empty();
            }
            loadMatches++;
            // The stored revision is replaced by the caller's current revision.
            return Optional.of(withRevision(persisted, currentRevision));
        } catch (IOException exception) {
            // Read errors are counted and reported as an absent profile instead of propagating.
            loadFailures++;
            return Optional.empty();
        }
    }

    public synchronized Status flushTick() {
        if (store == null) {
            return status();
        }
        // The buffer enforces the per-tick limit and calls store::append for each write it
        // performs.
        buffer.flush(store::append, maximumWritesPerTick);
        return status();
    }

    public synchronized Status stop() {
        if (store == null) {
            return status();
        }
        int pending = buffer.stats().remaining();
        if (pending > 0) {
            // Passing the pending count as the limit makes this single call attempt every
            // remaining write.
            buffer.flush(store::append, pending);
        }
        // Taken before the references are cleared, so the result still reports active with the
        // final write counters.
        Status result = status();
        store = null;
        buffer = null;
        return result;
    }

    public synchronized Status status() {
        // While stopped, write counters read as zero, but the load counters keep their
        // last-session values until start resets them.
        SubterraneanProfileWriteBuffer.FlushReport writes = buffer == null
            ? new SubterraneanProfileWriteBuffer.FlushReport(0, 0, 0L, 0L, 0L)
            : buffer.stats();
        return new Status(
            store != null,
            writes.remaining(),
            writes.dropped(),
            writes.failures(),
            writes.totalWritten(),
            loadMatches,
            loadRejections,
            loadFailures
        );
    }

    /**
     * Copies every field unchanged except revision.
     */
    private static SubterraneanProfile withRevision(SubterraneanProfile profile, long revision) {
        return new SubterraneanProfile(
            profile.dimension(),
            profile.chunkPosition(),
            revision,
            profile.contentFingerprint(),
            profile.completeness(),
            profile.analyzedUndergroundBlocks(),
            profile.undergroundAirBlocks(),
            profile.deepAirBlocks(),
            profile.undergroundFluidBlocks(),
            profile.boundaryAirBlocks(),
            profile.connectedVoidComponents(),
            profile.boundaryConnectedComponents(),
            profile.largestVoidBlocks(),
            profile.largestVoidShape(),
            profile.surfaceConnectedComponents(),
            profile.entranceCandidates(),
            profile.boundaryOpenings(),
            profile.minimumAirY(),
            profile.maximumAirY(),
            profile.undergroundAirFraction(),
            profile.deepAirFraction(),
            profile.boundaryVoidComponents()
        );
    }

    public record Status(
        boolean active,
        int pendingWrites,
        long droppedWrites,
        long writeFailures,
        long totalWritten,
        long loadMatches,
        long loadRejections,
        long loadFailures
    ) {}
}
