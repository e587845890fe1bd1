/*
 * Pairs two longs as one content identity; the hex form pads each half to sixteen lowercase
 * digits, high half first, giving 32 characters.
 */
package dev.jalranor.wildtrack.api.subterranean;

/**
 * Deterministic chunk-content identity; all-zero means unknown.
 */
public record ContentFingerprint(long high, long low) {
    public static final ContentFingerprint UNKNOWN = new ContentFingerprint(0L, 0L);

    public boolean known() {
        return high != 0L || low != 0L;
    }

    public String toHexString() {
        return "%016x%016x".formatted(high, low);
    }
}
