package dev.jalranor.wildtrack.api.storage;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Immutable opaque bytes stored under one namespaced provider identifier.
 */
public final class StorageDataPayload {
    private final Identifier key;
    private final int version;
    private final byte[] bytes;

    /**
     * Creates an immutable payload after validating its provider key and schema version.
     */
    public StorageDataPayload(Identifier key, int version, byte[] bytes) {
        this.key = Objects.requireNonNull(key, "key");
        // Versions start at 1, so zero and negative versions are rejected at construction.
        if (version < 1) {
            throw new IllegalArgumentException("Storage payload version must be positive");
        }
        this.version = version;
        // The array is cloned here and again in bytes(), so later changes to a caller's array
        // cannot alter this payload or its hash.
        this.bytes = Objects.requireNonNull(bytes, "bytes").clone();
    }

    /**
     * Returns the namespaced provider that owns these bytes.
     */
    public Identifier key() {
        return key;
    }

    /**
     * Returns the schema version used to decode the bytes.
     */
    public int version() {
        return version;
    }

    /**
     * Returns a defensive copy of the serialized payload bytes.
     */
    public byte[] bytes() {
        return bytes.clone();
    }

    /**
     * Returns the exact payload byte count.
     */
    public int size() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object other) {
        // Byte arrays are compared by content, so payloads built from separate but equal arrays
        // are equal.
        return other instanceof StorageDataPayload payload
            && version == payload.version
            && key.equals(payload.key)
            && Arrays.equals(bytes, payload.bytes);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * key.hashCode() + version) + Arrays.hashCode(bytes);
    }
}
