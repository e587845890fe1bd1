/*
 * Holds per-chunk volume scans, keyed by dimension and packed chunk position, as two-bit cell
 * classes, so each 256-cell layer takes 64 bytes. A caller first calls prepare for a chunk,
 * revision and height range, then feeds layers through storeLayer from the top of the range
 * downward. progress, latestSlice and completedVolume read an entry only when its revision matches
 * the one asked for. Every public method synchronizes on the cache, and the access-ordered map
 * together with trim drops the least recently touched entries beyond the limit.
 */
package dev.jalranor.wildtrack.internal.subterranean;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Caches surface-down volume scans per chunk, packing each layer at two bits per cell. Entries are evicted in
 * least-recently-used order once the configured maximum is exceeded.
 */
public final class PackedVolumeCache {
    /**
     * One layer of a chunk, 16 by 16 cells; CompletedVolume.cell addresses them as localZ * 16 +
     * localX.
     */
    private static final int CELLS_PER_LAYER = 256;
    /**
     * Four two-bit cells fit in one byte, giving 64 bytes per layer.
     */
    private static final int PACKED_BYTES_PER_LAYER = CELLS_PER_LAYER / 4;

    private final int maximumEntries;
    /**
     * The third argument selects access order, so get and put move a key to the end and the first
     * key is the least recently used one that trim removes. Read-only lookups such as progress and
     * latestSlice also refresh recency.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(32, 0.75F, true);

    public PackedVolumeCache(int maximumEntries) {
        // With a limit of zero, trim would remove the entry that prepare has just inserted.
        if (maximumEntries < 1) {
            throw new IllegalArgumentException("Maximum entry count must be positive");
        }
        this.maximumEntries = maximumEntries;
    }

    public synchronized Progress prepare(ResourceKey<Level> dimension, ChunkPos chunk, long revision, int minimumY,
                                         int maximumYExclusive) {
        // The range is half-open, so minimumY 0 with maximumYExclusive 1 is a single layer.
        if (maximumYExclusive <= minimumY) {
            throw new IllegalArgumentException("Volume scan range must contain at least one layer");
        }
        var key = new Key(dimension, chunk.pack());
        var entry = entries.get(key);
        // An entry is reused only when the revision and both bounds match. Any mismatch replaces
        // it with an empty entry, so asking for revision 6 after scanning revision 5 resets
        // processedBlocks to 0 and nextY to the top layer.
        if (entry == null || entry.revision != revision || entry.minimumY != minimumY
                || entry.maximumYExclusive != maximumYExclusive) {
            entry = new Entry(revision, minimumY, maximumYExclusive);
            entries.put(key, entry);
            // The new entry is the most recent, so it survives trimming whenever the limit is at
            // least one.
            trim();
        }
        return entry.progress();
    }

    /** Stores the next descending layer. */
    public synchronized Progress storeLayer(ResourceKey<Level> dimension,
                                            ChunkPos chunk,
                                            long revision,
                                            int y,
                                            byte[] cells) {
        // Only the low two bits of each byte are kept when packing.
        Objects.requireNonNull(cells, "cells");
        if (cells.length != CELLS_PER_LAYER) {
            throw new IllegalArgumentException("A volume layer must contain 256 cells");
        }
        var entry = requireEntry(dimension, chunk, revision);
        // Layers must arrive strictly one at a time, descending from maximumYExclusive - 1. A
        // skipped or repeated y is rejected and the entry is left unchanged.
        if (y != entry.nextY) {
            throw new IllegalArgumentException("Expected layer " + entry.nextY + " but received " + y);
        }
        // Layers sit bottom-up by y even though they are written top-down; with minimumY -64 and y
        // -60 the layer starts at byte 4 * 64 = 256.
        int layerOffset = (y - entry.minimumY) * PACKED_BYTES_PER_LAYER;
        for (int index = 0; index < CELLS_PER_LAYER; index++) {
            int value = cells[index] & 0b11;
            // Cell index i lands in byte i / 4 at bit 2 * (i % 4); index 6 goes to byte 1, bits 4
            // and 5.
            int byteIndex = layerOffset + index / 4;
            int shift = (index % 4) * 2;
            // The old bit pair is cleared before the new value is set, so the result does not
            // depend on earlier contents of the byte.
            entry.packedCells[byteIndex] =
                    (byte) ((entry.packedCells[byteIndex] & ~(0b11 << shift)) | (value << shift));
        }
        // lastY is what latestSlice unpacks.
        entry.lastY = y;
        entry.nextY = y - 1;
        entry.processedBlocks += CELLS_PER_LAYER;
        return entry.progress();
    }

    /** Unpacks the latest stored layer without revealing unwritten cells from a partial scan. */
    public synchronized Optional<CachedSlice> latestSlice(ResourceKey<Level> dimension, ChunkPos chunk, long revision) {
        var entry = entries.get(new Key(dimension, chunk.pack()));
        // lastY still at its sentinel means no layer has been stored since prepare. Only the last
        // written layer is unpacked, so lower, unwritten layers stay hidden.
        if (entry == null || entry.revision != revision || entry.lastY == Integer.MAX_VALUE) {
            return Optional.empty();
        }
        byte[] cells = new byte[CELLS_PER_LAYER];
        int layerOffset = (entry.lastY - entry.minimumY) * PACKED_BYTES_PER_LAYER;
        for (int index = 0; index < CELLS_PER_LAYER; index++) {
            int packed = entry.packedCells[layerOffset + index / 4] & 0xFF;
            // Reverses the packing in storeLayer, pulling bit pair index % 4 out of byte index /
            // 4.
            cells[index] = (byte) ((packed >>> ((index % 4) * 2)) & 0b11);
        }
        return Optional.of(new CachedSlice(
                entry.lastY, entry.minimumY, entry.maximumYExclusive, entry.processedBlocks, cells));
    }

    public synchronized Optional<Progress> progress(ResourceKey<Level> dimension, ChunkPos chunk, long revision) {
        var entry = entries.get(new Key(dimension, chunk.pack()));
        // A stale revision yields empty rather than an exception, and the height bounds are not
        // compared.
        return entry == null || entry.revision != revision ? Optional.empty() : Optional.of(entry.progress());
    }

    /** Copies a completed volume without aliasing the live scan. */
    public synchronized Optional<CompletedVolume> completedVolume(ResourceKey<Level> dimension,
                                                                  ChunkPos chunk,
                                                                  long revision) {
        var entry = entries.get(new Key(dimension, chunk.pack()));
        // complete holds once nextY has fallen below minimumY, that is, after every layer has been
        // stored.
        if (entry == null || entry.revision != revision || !entry.progress().complete()) {
            return Optional.empty();
        }
        // The CompletedVolume constructor clones packedCells, so the snapshot does not share the
        // entry's array.
        return Optional.of(new CompletedVolume(entry.minimumY, entry.maximumYExclusive, entry.packedCells));
    }

    public synchronized void remove(ResourceKey<Level> dimension, ChunkPos chunk) {
        entries.remove(new Key(dimension, chunk.pack()));
    }

    public synchronized int size() {
        return entries.size();
    }

    /**
     * Used by storeLayer, where a missing or stale entry means prepare was not called first, so it
     * throws instead of returning empty. Only the revision is checked; the bounds come from the
     * entry itself.
     */
    private Entry requireEntry(ResourceKey<Level> dimension, ChunkPos chunk, long revision) {
        var entry = entries.get(new Key(dimension, chunk.pack()));
        if (entry == null || entry.revision != revision) {
            throw new IllegalStateException("Volume scan was not prepared for this chunk revision");
        }
        return entry;
    }

    private void trim() {
        while (entries.size() > maximumEntries) {
            // In access order the first key is the least recently used one.
            entries.remove(entries.keySet().iterator().next());
        }
    }

    public record Progress(long revision, int minimumY, int maximumYExclusive, int nextY, int processedBlocks) {
        public boolean complete() { return nextY < minimumY; }
        public int percent() {
            // For the range 0 to 10 the total is 2560 cells, and after three layers 768 of them
            // are processed, giving 30.
            int total = (maximumYExclusive - minimumY) * CELLS_PER_LAYER;
            return Math.min(100, (int) Math.round(processedBlocks * 100.0 / total));
        }
    }

    /**
     * y is the layer that was unpacked. cells is cloned on the way in and on the way out, so
     * callers cannot change the record's contents.
     */
    public record CachedSlice(int y, int minimumY, int maximumYExclusive, int processedBlocks, byte[] cells) {
        public CachedSlice {
            cells = cells.clone();
        }

        public byte[] cells() {
            return cells.clone();
        }
    }

    /** Immutable snapshot of a fully scanned volume at two bits per cell. */
    public record CompletedVolume(int minimumY, int maximumYExclusive, byte[] packedCells) {
        /**
         * The constructor is written out so the array is cloned before it is validated and stored.
         * Its length must equal layers times 64 bytes.
         */
        public CompletedVolume(int minimumY, int maximumYExclusive, byte[] packedCells) {
            packedCells = packedCells.clone();
            if (maximumYExclusive <= minimumY
                    || packedCells.length != (maximumYExclusive - minimumY) * PACKED_BYTES_PER_LAYER) {
                throw new IllegalArgumentException("Packed volume size does not match its height range");
            }
            this.minimumY = minimumY;
            this.maximumYExclusive = maximumYExclusive;
            this.packedCells = packedCells;
        }

        public byte[] packedCells() {
            return packedCells.clone();
        }

        public byte cell(int localX, int y, int localZ) {
            if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15
                    || y < minimumY || y >= maximumYExclusive) {
                throw new IndexOutOfBoundsException("Cell lies outside the completed volume");
            }
            // For localX 5 and localZ 2 the index is 37, which reads byte 9 of the layer at shift
            // 2.
            int index = localZ * 16 + localX;
            int byteIndex = (y - minimumY) * PACKED_BYTES_PER_LAYER + index / 4;
            // The unsigned shift binds tighter than the bitwise AND, so the byte is shifted first
            // and then masked to two bits.
            return (byte) ((packedCells[byteIndex] & 0xFF) >>> ((index % 4) * 2) & 0b11);
        }
    }

    /**
     * Mutable scan state. nextY is the layer storeLayer expects next, and lastY stays at
     * Integer.MAX_VALUE until a first layer has been stored.
     */
    private static final class Entry {
        private final long revision;
        private final int minimumY;
        private final int maximumYExclusive;
        private final byte[] packedCells;
        private int nextY;
        private int lastY = Integer.MAX_VALUE;
        private int processedBlocks;

        private Entry(long revision, int minimumY, int maximumYExclusive) {
            this.revision = revision;
            this.minimumY = minimumY;
            this.maximumYExclusive = maximumYExclusive;
            // Scanning starts at the top layer of the half-open range.
            nextY = maximumYExclusive - 1;
            packedCells = new byte[(maximumYExclusive - minimumY) * PACKED_BYTES_PER_LAYER];
        }

        private Progress progress() {
            return new Progress(revision, minimumY, maximumYExclusive, nextY, processedBlocks);
        }
    }

    /**
     * The chunk is held as its packed long, so equality and hashing compare the dimension and that
     * single value.
     */
    private record Key(ResourceKey<Level> dimension, long packedChunk) {
        private Key {
            Objects.requireNonNull(dimension, "dimension");
        }
    }
}
