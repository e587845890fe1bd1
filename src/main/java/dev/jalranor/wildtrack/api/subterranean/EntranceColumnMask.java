/*
 * Stores a 16-by-16 chunk's candidate columns as 256 bits in four longs and groups them into
 * regions. Bits are indexed row by row along Z, and regions() flood-fills four-connected
 * candidates, summarizing each one as an EntranceColumnRegion in a fixed size-then-position order.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Exact entrance-column membership for one chunk, one bit per local column.
 */
public record EntranceColumnMask(long[] words) {
    public static final int WORD_COUNT = 4;

    public EntranceColumnMask {
        words = words.clone();
        if (words.length != WORD_COUNT) {
            throw new IllegalArgumentException("Entrance column mask requires four words");
        }
    }

    public static EntranceColumnMask empty() {
        return new EntranceColumnMask(new long[WORD_COUNT]);
    }

    /**
     * Returns whether one local surface column is classified as an entrance candidate.
     *
     * @throws IndexOutOfBoundsException if either local nibble is outside one chunk.
     */
    public boolean isCandidate(int localX, int localZ) {
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            throw new IndexOutOfBoundsException("Entrance column outside chunk: " + localX + "," + localZ);
        }
        // Columns are numbered row by row, so localX 3 and localZ 5 give bit 83, which is word 1,
        // bit 19.
        int bit = localZ * 16 + localX;
        return (words[bit >>> 6] & 1L << (bit & 63)) != 0L;
    }

    public int candidateCount() {
        return Arrays.stream(words).mapToInt(Long::bitCount).sum();
    }

    /**
     * Groups adjacent candidate columns into deterministic connected entrance regions.
     */
    public List<EntranceColumnRegion> regions() {
        // A column is marked visited when it is queued, so it enters the queue at most once and
        // 256 slots always suffice.
        boolean[] visited = new boolean[256];
        int[] queue = new int[256];
        List<EntranceColumnRegion> regions = new ArrayList<>();
        // The scan runs in the same row-major order, and each candidate not yet visited starts a
        // new region.
        for (int start = 0; start < 256; start++) {
            int startX = start & 15;
            int startZ = start >>> 4;
            if (visited[start] || !isCandidate(startX, startZ)) {
                continue;
            }
            int head = 0;
            int tail = 0;
            int minimumX = startX;
            int maximumX = startX;
            int minimumZ = startZ;
            int maximumZ = startZ;
            int sumX = 0;
            int sumZ = 0;
            boolean boundary = false;
            queue[tail++] = start;
            visited[start] = true;
            while (head < tail) {
                int current = queue[head++];
                int x = current & 15;
                int z = current >>> 4;
                minimumX = Math.min(minimumX, x);
                maximumX = Math.max(maximumX, x);
                minimumZ = Math.min(minimumZ, z);
                maximumZ = Math.max(maximumZ, z);
                sumX += x;
                sumZ += z;
                // The region touches the chunk boundary if any of its columns lies on an edge row
                // or column.
                boundary |= x == 0 || x == 15 || z == 0 || z == 15;
                if (x > 0) tail = enqueue(current - 1, visited, queue, tail);
                if (x < 15) tail = enqueue(current + 1, visited, queue, tail);
                if (z > 0) tail = enqueue(current - 16, visited, queue, tail);
                if (z < 15) tail = enqueue(current + 16, visited, queue, tail);
            }
            // Queue slots are never reused, so tail now equals the column count; the center is the
            // mean column, e.g. (0,0), (1,0), (1,1) give count 3 and center (2/3, 1/3).
            regions.add(new EntranceColumnRegion(
                minimumX,
                minimumZ,
                maximumX,
                maximumZ,
                tail,
                (double) sumX / tail,
                (double) sumZ / tail,
                boundary
            ));
        }
        // Larger regions come first, then lower minimum Z, then lower minimum X; remaining ties
        // keep discovery order because List.sort is stable.
        regions.sort(Comparator.comparingInt(EntranceColumnRegion::columnCount)
            .reversed()
            .thenComparingInt(EntranceColumnRegion::minimumLocalZ)
            .thenComparingInt(EntranceColumnRegion::minimumLocalX));
        return List.copyOf(regions);
    }

    /**
     * Queues a neighbor only if it is an unvisited candidate, and returns the updated tail.
     */
    private int enqueue(int bit, boolean[] visited, int[] queue, int tail) {
        if (!visited[bit] && isCandidate(bit & 15, bit >>> 4)) {
            visited[bit] = true;
            queue[tail++] = bit;
        }
        return tail;
    }

    /**
     * Returns a copy so callers cannot change the stored bits.
     */
    @Override
    public long[] words() {
        return words.clone();
    }

    /**
     * Equality and hashing compare the word contents, not the array identity.
     */
    @Override
    public boolean equals(Object value) {
        return value instanceof EntranceColumnMask other && Arrays.equals(words, other.words);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(words);
    }
}
