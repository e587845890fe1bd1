package dev.jalranor.wildtrack.api.storage;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Registers namespaced persistent data providers and encodes values at serialization boundaries.
 */
public interface StorageDataRegistry {
    /** Absolute serialized-size ceiling shared across every extension provider. */
    int MAXIMUM_ENCODED_BYTES = 256 * 1024;

    /**
     * Registers a provider and its initial schema version.
     */
    <T> StorageDataRegistration register(
        StorageDataKey<T> key,
        int currentVersion,
        StorageDataCodec<T> codec,
        int maximumEncodedBytes
    );

    /**
     * Looks up a registered provider by namespaced identifier.
     */
    Optional<StorageDataRegistration> find(Identifier id);

    /**
     * Returns all registrations.
     */
    List<StorageDataRegistration> registrations();

    /**
     * Encodes a value for its registered provider.
     */
    <T> StorageDataPayload encode(StorageDataKey<T> key, T value);

    /**
     * Decodes a registered provider payload.
     */
    <T> T decode(StorageDataKey<T> key, StorageDataPayload payload);
}
