package dev.jalranor.wildtrack.api.provider;

public interface LocationProviderRegistry {
    /** Registers a provider and returns its publisher. */
    LocationPublisher register(ProviderDescriptor descriptor);

    /** Registers a coverage observer for a provider; unsupported by default. */
    default void registerCoverageObserver(ProviderId provider, LocationCoverageObserver observer) {
        // Registries that accept observers must override this; the default always throws.
        throw new UnsupportedOperationException("Source coverage observers are not supported");
    }
}
