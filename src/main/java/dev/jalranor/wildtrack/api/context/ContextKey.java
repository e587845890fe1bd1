/*
 * Typed handle for a context entry; stored values are addressed by the identifier alone, while the
 * class ties lookups to a value type.
 */
package dev.jalranor.wildtrack.api.context;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Typed identity for an application-defined placement fact. */
public record ContextKey<T>(Identifier id, Class<T> valueType) {
    public ContextKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(valueType, "valueType");
    }

    public static <T> ContextKey<T> of(Identifier id, Class<T> valueType) {
        return new ContextKey<>(id, valueType);
    }
}
