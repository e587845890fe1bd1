package dev.jalranor.wildtrack.api.subterranean;

import java.util.Arrays;

/**
 * Dense local-space void presence across one horizontal chunk face.
 *
 * <p>The horizontal coordinate is the chunk's perpendicular nibble. The vertical range covers
 * {@code minimumY .. maximumYExclusive - 1}.
 */
public record BoundaryOpeningMask(int minimumY, int maximumYExclusive, long[] words) {
    public BoundaryOpeningMask {
        if (maximumYExclusive <= minimumY) {
            throw new IllegalArgumentException("Boundary height range must contain at least one layer");
        }
        // Cloned before the length check, so the record never shares the caller's array.
        words = words.clone();
        if (words.length != wordCount(minimumY, maximumYExclusive)) {
            throw new IllegalArgumentException("Boundary mask word count does not match its height range");
        }
    }

    /**
     * Creates an empty mask for the supplied vertical range.
     */
    public static BoundaryOpeningMask empty(int minimumY, int maximumYExclusive) {
        return new BoundaryOpeningMask(minimumY, maximumYExclusive, new long[wordCount(minimumY, maximumYExclusive)]);
    }

    /**
     * Exposes the compact mask words without allowing caller mutation.
     */
    @Override
    public long[] words() {
        return words.clone();
    }

    /**
     * Returns whether an absolute-Y cell is open at one local horizontal coordinate.
     */
    public boolean isOpen(int horizontalCoordinate, int y) {
        // Out-of-range queries report closed instead of throwing, which lets overlapCount probe
        // both masks across the shared range.
        if (horizontalCoordinate < 0 || horizontalCoordinate > 15 || y < minimumY || y >= maximumYExclusive) {
            return false;
        }
        // Bits are packed 16 per layer: coordinate 5 at minimumY + 2 is bit 37 in word 0, and
        // layer 4 starts word 1.
        int bit = (y - minimumY) * 16 + horizontalCoordinate;
        return (words[bit >>> 6] & (1L << (bit & 63))) != 0L;
    }

    /**
     * Returns the total open horizontal-coordinate/layer cells.
     */
    public int openCellCount() {
        int count = 0;
        for (long word : words) {
            count += Long.bitCount(word);
        }
        return count;
    }

    /**
     * Measures open-cell overlap after aligning two adjacent faces by world Y.
     */
    public int overlapCount(BoundaryOpeningMask adjacent) {
        // Only the shared Y range is compared, so masks with disjoint ranges give zero.
        int fromY = Math.max(minimumY, adjacent.minimumY);
        int toY = Math.min(maximumYExclusive, adjacent.maximumYExclusive);
        int matches = 0;
        for (int y = fromY; y < toY; y++) {
            for (int coordinate = 0; coordinate < 16; coordinate++) {
                if (isOpen(coordinate, y) && adjacent.isOpen(coordinate, y)) {
                    matches++;
                }
            }
        }
        return matches;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof BoundaryOpeningMask mask
            && minimumY == mask.minimumY
            && maximumYExclusive == mask.maximumYExclusive
            && Arrays.equals(words, mask.words);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(minimumY);
        result = 31 * result + Integer.hashCode(maximumYExclusive);
        return 31 * result + Arrays.hashCode(words);
    }

    private static int wordCount(int minimumY, int maximumYExclusive) {
        // Example: a 384-layer range needs 6144 bits, or 96 words. multiplyExact throws instead of
        // wrapping.
        int bits = Math.multiplyExact(maximumYExclusive - minimumY, 16);
        return (bits + 64 - 1) / 64;
    }
}
