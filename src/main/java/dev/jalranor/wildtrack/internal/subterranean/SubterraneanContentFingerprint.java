/*
 * Derives a 128-bit ContentFingerprint for a chunk volume. It hashes with SHA-256 a fixed domain
 * label, the height bounds, the 256 surface heights and the packed two-bit cells, then keeps the
 * first 16 bytes of the digest as two longs.
 */
package dev.jalranor.wildtrack.internal.subterranean;

import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SubterraneanContentFingerprint {
    private static final byte[] DOMAIN = "wildtrack:subterranean-volume:v1".getBytes(StandardCharsets.US_ASCII);

    private SubterraneanContentFingerprint() {
    }

    public static ContentFingerprint compute(int minimumY,
                                             int maximumYExclusive,
                                             int[] surfaceHeights,
                                             byte[] packedCells) {
        // packedCells must hold 64 bytes per layer, the two-bit layout of PackedVolumeCache.
        if (maximumYExclusive <= minimumY || surfaceHeights.length != 256
                || packedCells.length != (maximumYExclusive - minimumY) * 64) {
            throw new IllegalArgumentException("Fingerprint input dimensions are inconsistent");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            // ByteBuffer writes big-endian by default, so the same inputs always produce the same
            // bytes to hash.
            ByteBuffer integers = ByteBuffer.allocate((2 + surfaceHeights.length) * Integer.BYTES);
            integers.putInt(minimumY).putInt(maximumYExclusive);
            for (int height : surfaceHeights) {
                integers.putInt(height);
            }
            digest.update(integers.array());
            digest.update(packedCells);
            ByteBuffer hash = ByteBuffer.wrap(digest.digest());
            long high = hash.getLong();
            long low = hash.getLong();
            // An all-zero result is replaced by the pair 0 and 1, so a computed fingerprint never
            // has both halves zero.
            if (high == 0L && low == 0L) {
                return new ContentFingerprint(0L, 1L);
            }
            return new ContentFingerprint(high, low);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 is required by the Java runtime", exception);
        }
    }
}
