/*
 * Wraps a confidence value kept within 0 to 1 inclusive.
 */
package dev.jalranor.wildtrack.api.knowledge;

public record Confidence(double value) {
    public Confidence {
        // NaN passes both range comparisons, so the finiteness check is what rejects it.
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) {
            throw new IllegalArgumentException("Confidence must be finite and between 0 and 1");
        }
    }

    public static Confidence certain() {
        return new Confidence(1.0);
    }

    public static Confidence unknown() {
        return new Confidence(0.0);
    }
}
