/*
 * Names where a location identity comes from: a provider, a location type, a dimension, and a
 * source key that must not be blank.
 */
package dev.jalranor.wildtrack.api.location;

import dev.jalranor.wildtrack.api.provider.ProviderId;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record LocationIdentitySource(
        ProviderId provider,
        LocationTypeId type,
        Identifier dimension,
        String stableSourceKey
) {
    public LocationIdentitySource {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(dimension, "dimension");
        // The null check runs first because the blank and length checks dereference the key.
        stableSourceKey = Objects.requireNonNull(stableSourceKey, "stableSourceKey");

        if (stableSourceKey.isBlank()) {
            throw new IllegalArgumentException("Stable source key cannot be blank");
        }

        // A key of exactly 4096 characters is accepted; 4097 throws.
        if (stableSourceKey.length() > 4096) {
            throw new IllegalArgumentException("Stable source key cannot exceed 4096 characters");
        }
    }
}
