/*
 * Holds typed metadata values in an immutable map that a mutable builder fills. Builder.put
 * requires a non-null key and value, build copies the collected entries, and get casts the stored
 * object back to the key's type. A builder with no puts yields the shared EMPTY instance. Equality
 * and hashing use only the key-value pairs.
 */
package dev.jalranor.wildtrack.api.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Immutable metadata typed by its keys, with value equality. */
public final class MetadataMap implements MetadataView {
    private static final MetadataMap EMPTY = new MetadataMap(Map.of());

    private final Map<MetadataKey<?>, Object> values;

    private MetadataMap(Map<MetadataKey<?>, Object> values) {
        // Map.copyOf detaches the map from the builder, so later puts on the same builder never
        // reach a map already built. Its iteration order, which keys() exposes, is not the
        // builder's insertion order.
        this.values = Map.copyOf(values);
    }

    public static MetadataMap empty() {
        return EMPTY;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> Optional<T> get(MetadataKey<T> key) {
        Objects.requireNonNull(key, "key");
        // put accepts only a value of the key's own type, so the cast holds.
        @SuppressWarnings("unchecked")
        T value = (T) values.get(key);
        return Optional.ofNullable(value);
    }

    @Override
    public Set<MetadataKey<?>> keys() {
        return values.keySet();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MetadataMap map && values.equals(map.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "MetadataMap" + values;
    }

    public static final class Builder {
        private final LinkedHashMap<MetadataKey<?>, Object> values = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * A later put of the same key replaces the earlier value.
         */
        public <T> Builder put(MetadataKey<T> key, T value) {
            values.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
            return this;
        }

        public MetadataMap build() {
            // An empty result reuses the shared instance, which is equal to any other empty map
            // because equality compares entries.
            return values.isEmpty() ? EMPTY : new MetadataMap(values);
        }
    }
}
