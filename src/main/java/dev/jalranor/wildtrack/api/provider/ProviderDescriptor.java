/*
 * Identifies a provider together with its data version and declared capabilities.
 */
package dev.jalranor.wildtrack.api.provider;

import java.util.Objects;
import java.util.Set;

public record ProviderDescriptor(
        ProviderId id,
        int dataVersion,
        Set<ProviderCapability> capabilities
) {
    public ProviderDescriptor {
        Objects.requireNonNull(id, "id");
        // Zero is allowed; only negative versions throw.
        if (dataVersion < 0) {
            throw new IllegalArgumentException("Provider data version cannot be negative");
        }
        // Copied into an unmodifiable set; a null set or element throws.
        capabilities = Set.copyOf(capabilities);
    }
}
