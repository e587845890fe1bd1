/*
 * Holds placement context as identifier-to-bytes entries, limited to 256 entries and 1 MiB of
 * encoded value bytes. Values come in through the Builder, which encodes them with a registry, or
 * through the package-private factory fed by binary decoding. Reads decode typed values on demand
 * through a registry, and byte arrays are cloned on the way in and out so callers cannot change
 * the stored contents.
 */
package dev.jalranor.wildtrack.api.context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Canonical, immutable, resource-bounded placement context. */
public final class ContextValueMap {
    public static final int MAXIMUM_ENTRIES = 256;
    public static final int MAXIMUM_TOTAL_BYTES = 1_048_576;
    private static final ContextValueMap EMPTY = new ContextValueMap(Map.of(), 0);

    private final Map<Identifier, byte[]> encoded;
    private final int totalBytes;

    /**
     * Map.copyOf does not keep the LinkedHashMap insertion order, so anything needing a stable
     * order, such as the binary encoder, must sort entries itself.
     */
    private ContextValueMap(Map<Identifier, byte[]> encoded, int totalBytes) {
        Map<Identifier, byte[]> copy = new LinkedHashMap<>();
        encoded.forEach((id, value) -> copy.put(id, value.clone()));
        this.encoded = Map.copyOf(copy);
        this.totalBytes = totalBytes;
    }

    public static ContextValueMap empty() {
        return EMPTY;
    }

    public static Builder builder(ContextKeyRegistry registry) {
        return new Builder(registry);
    }

    /**
     * Performs no checks of its own; the caller must supply entries within the limits, together
     * with their exact byte total.
     */
    static ContextValueMap fromValidatedEncoded(Map<Identifier, byte[]> encoded, int totalBytes) {
        return encoded.isEmpty() ? EMPTY : new ContextValueMap(encoded, totalBytes);
    }

    public int size() {
        return encoded.size();
    }

    public int totalEncodedBytes() {
        return totalBytes;
    }

    public boolean contains(ContextKey<?> key) {
        Objects.requireNonNull(key, "key");
        return encoded.containsKey(key.id());
    }

    public <T> Optional<T> get(ContextKey<T> key, ContextKeyRegistry registry) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(registry, "registry");
        byte[] value = encoded.get(key.id());
        // Decoding runs on every call, so a codec failure surfaces here rather than when the map
        // was built.
        return value == null ? Optional.empty() : Optional.of(registry.decode(key, value));
    }

    public Optional<byte[]> encoded(Identifier id) {
        Objects.requireNonNull(id, "id");
        byte[] value = encoded.get(id);
        return value == null ? Optional.empty() : Optional.of(value.clone());
    }

    public Map<Identifier, byte[]> encodedEntries() {
        Map<Identifier, byte[]> copy = new LinkedHashMap<>();
        encoded.forEach((id, value) -> copy.put(id, value.clone()));
        return Map.copyOf(copy);
    }

    public static final class Builder {
        private final ContextKeyRegistry registry;
        private final LinkedHashMap<Identifier, byte[]> values = new LinkedHashMap<>();
        private int totalBytes;

        private Builder(ContextKeyRegistry registry) {
            this.registry = Objects.requireNonNull(registry, "registry");
        }

        public <T> Builder put(ContextKey<T> key, T value) {
            byte[] encoded = registry.encode(key, value);
            byte[] previous = values.put(key.id(), encoded.clone());
            // Replacing a key subtracts the old length: with a total of 30, replacing a 10-byte
            // value by a 4-byte one gives 24.
            int nextTotal = totalBytes - (previous == null ? 0 : previous.length) + encoded.length;
            // The entry is stored first so size() counts a new key; on overflow the previous
            // mapping, or its absence, is restored before throwing, so the builder is left as it
            // was.
            if (values.size() > MAXIMUM_ENTRIES || nextTotal > MAXIMUM_TOTAL_BYTES) {
                if (previous == null) {
                    values.remove(key.id());
                } else {
                    values.put(key.id(), previous);
                }
                throw new IllegalStateException("Context value map capacity is exceeded");
            }
            totalBytes = nextTotal;
            return this;
        }

        public Builder remove(ContextKey<?> key) {
            Objects.requireNonNull(key, "key");
            byte[] removed = values.remove(key.id());
            if (removed != null) {
                totalBytes -= removed.length;
            }
            return this;
        }

        /**
         * Built maps copy every value, so further puts or removes on this builder never change
         * maps it already returned.
         */
        public ContextValueMap build() {
            return values.isEmpty() ? EMPTY : new ContextValueMap(values, totalBytes);
        }
    }
}
