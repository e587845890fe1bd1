package dev.jalranor.wildtrack.api.storage;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Identifies one typed extension datum.
 */
public record StorageDataKey<T>(Identifier id, Class<T> valueType) {
    /**
     * Creates a typed storage key.
     */
    public StorageDataKey {
        // Both parts are required, and record equality compares the id and the value type.
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(valueType, "valueType");
    }
}
