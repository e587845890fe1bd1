package dev.jalranor.wildtrack.api.storage;

/**
 * Describes one registered persistent extension provider.
 */
public record StorageDataRegistration(StorageDataKey<?> key, int currentVersion, int maximumEncodedBytes) {
}
