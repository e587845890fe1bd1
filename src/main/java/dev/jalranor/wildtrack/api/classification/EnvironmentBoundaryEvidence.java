/*
 * Stores a 16-bit boundary mask for each cardinal chunk face. It decides whether two adjacent
 * chunks connect across a shared face by counting the bits set on both sides.
 */
package dev.jalranor.wildtrack.api.classification;

import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;

import java.util.Map;

public record EnvironmentBoundaryEvidence(
        Map<CardinalChunkFace, Integer> masks,
        int minimumOverlap) {

    private static final int VALID_MASK = 0xFFFF;

    public EnvironmentBoundaryEvidence {
        masks = Map.copyOf(masks);
        if (minimumOverlap < 1 || minimumOverlap > 16) {
            throw new IllegalArgumentException("Environment boundary overlap must be between 1 and 16");
        }
        for (var face : CardinalChunkFace.values()) {
            var mask = masks.get(face);
            // Each face needs a value that fits in the low 16 bits; 0x1FFFF is rejected because
            // bit 16 is set.
            if (mask == null || (mask & ~VALID_MASK) != 0) {
                throw new IllegalArgumentException("Every chunk face requires a 16-bit boundary mask");
            }
        }
    }

    public int mask(CardinalChunkFace face) {
        return masks.get(face);
    }

    public int overlap(CardinalChunkFace face, EnvironmentBoundaryEvidence adjacent) {
        // ANDs this chunk's face mask with the neighbour's opposite-face mask and counts the
        // result, so 0b1110 and 0b0111 give an overlap of 2.
        return Integer.bitCount(mask(face) & adjacent.mask(face.opposite()));
    }

    public boolean connects(CardinalChunkFace face, EnvironmentBoundaryEvidence adjacent) {
        // The stricter of the two thresholds applies, so a link needs enough overlap for both
        // chunks.
        return overlap(face, adjacent) >= Math.max(minimumOverlap, adjacent.minimumOverlap);
    }
}
