package dev.jalranor.wildtrack.api.context;

import java.util.Objects;

/** Registered context key with an explicit encoded payload guarantee. */
public record ContextKeyRegistration(ContextKey<?> key, int maximumEncodedBytes) {
    public ContextKeyRegistration {
        Objects.requireNonNull(key, "key");
        // The limit must be at least 1. A zero-length value is still accepted when decoding.
        if (maximumEncodedBytes < 1) {
            throw new IllegalArgumentException("Context key encoded limit must be positive");
        }
    }
}
