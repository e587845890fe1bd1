/*
 * Features a provider can declare in its descriptor's capability set.
 */
package dev.jalranor.wildtrack.api.provider;

public enum ProviderCapability {
    PUBLISH_LOCATIONS,
    CUSTOM_GEOMETRY,
    PERSISTENT_METADATA,
    LOADED_CHUNK_ANALYSIS,
    WORLDGEN_SAFE_PREDICTION
}
