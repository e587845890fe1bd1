/*
 * Keeps a bounded, insertion-ordered table that maps each context key id to its registration and
 * codec, and converts values to bytes and back through that table. A key must go through register
 * before encode or decode will accept it. Both look up the entry by the key's id, require the
 * passed key to equal the registered one, and enforce that key's byte limit on the encoded form.
 * Every public method synchronizes on the registry, so the map is only read or changed under its
 * lock. Byte arrays are cloned on the way out of encode and on the way into the codec in decode,
 * so callers and codecs never hold the same array.
 */
package dev.jalranor.wildtrack.internal.context;

import dev.jalranor.wildtrack.api.context.ContextCodec;
import dev.jalranor.wildtrack.api.context.ContextKey;
import dev.jalranor.wildtrack.api.context.ContextKeyRegistration;
import dev.jalranor.wildtrack.api.context.ContextKeyRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class DefaultContextKeyRegistry implements ContextKeyRegistry {
    private final int maximumKeys;
    /**
     * A LinkedHashMap, so registrations() lists keys in the order they were registered. Nothing in
     * this class removes entries, so a slot stays taken once it is filled.
     */
    private final Map<Identifier, Entry<?>> entries = new LinkedHashMap<>();

    public DefaultContextKeyRegistry(int maximumKeys) {
        if (maximumKeys < 1) throw new IllegalArgumentException("Maximum context key count must be positive");
        this.maximumKeys = maximumKeys;
    }

    @Override
    public synchronized <T> ContextKeyRegistration register(ContextKey<T> key, ContextCodec<T> codec, int maximumEncodedBytes) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(codec, "codec");
        // The per-key limit is checked against the interface-wide MAXIMUM_ENCODED_BYTES cap before
        // any state is looked at, so a bad limit fails even for a key that is already registered.
        if (maximumEncodedBytes < 1 || maximumEncodedBytes > MAXIMUM_ENCODED_BYTES) throw new IllegalArgumentException("Context key encoded limit must be between 1 and 65536 bytes");
        // The duplicate check runs before the capacity check, so re-registering an id reports the
        // duplicate rather than a full registry. The check goes by id alone, so a second codec for
        // the same id is rejected.
        if (this.entries.containsKey(key.id())) throw new IllegalStateException("Context key is already registered: " + key.id());
        // With maximumKeys 2, the third distinct registration throws here and leaves the map
        // unchanged.
        if (this.entries.size() >= this.maximumKeys) throw new IllegalStateException("Context key registry capacity is full");
        ContextKeyRegistration registration = new ContextKeyRegistration(key, maximumEncodedBytes);
        this.entries.put(key.id(), new Entry<>(registration, codec));
        return registration;
    }

    @Override
    public synchronized Optional<ContextKeyRegistration> find(Identifier id) {
        Objects.requireNonNull(id, "id");
        Entry<?> entry = this.entries.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.registration());
    }

    @Override
    public synchronized List<ContextKeyRegistration> registrations() {
        // Stream.toList gives an unmodifiable snapshot, so later registrations do not show up in a
        // list already returned.
        return this.entries.values().stream().map(Entry::registration).toList();
    }

    @Override
    public synchronized <T> byte[] encode(ContextKey<T> key, T value) {
        Entry<T> entry = entry(key);
        Objects.requireNonNull(value, "value");
        // The runtime isInstance check catches values that slipped past generics through raw or
        // unchecked calls, before the codec sees them.
        if (!key.valueType().isInstance(value)) throw new IllegalArgumentException("Context value does not match key type " + key.valueType().getName());
        // A null codec result is rejected. The clone makes sure the codec cannot later change the
        // bytes the caller received.
        byte[] encoded = Objects.requireNonNull(entry.codec().encode(value), "codec result").clone();
        // The length is checked only after encoding, so an oversized value costs a full encode
        // before it is rejected.
        validateLength(entry.registration(), encoded.length);
        return encoded;
    }

    @Override
    public synchronized <T> T decode(ContextKey<T> key, byte[] encoded) {
        Entry<T> entry = entry(key);
        Objects.requireNonNull(encoded, "encoded");
        // The length is checked before decoding, so the codec never receives input longer than the
        // key's limit. Zero-length input passes this check.
        validateLength(entry.registration(), encoded.length);
        T value = Objects.requireNonNull(entry.codec().decode(encoded.clone()), "decoded value");
        if (!key.valueType().isInstance(value)) throw new IllegalArgumentException("Decoded context value does not match key type");
        return value;
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(ContextKey<T> key) {
        Objects.requireNonNull(key, "key");
        Entry<?> raw = this.entries.get(key.id());
        if (raw == null) throw new IllegalStateException("Context key is not registered: " + key.id());
        // A key that shares an id with the registered one but is not equal to it is rejected here.
        // This equality is what makes the unchecked cast below hold.
        if (!raw.registration().key().equals(key)) throw new IllegalArgumentException("Context key type differs from its registration");
        return (Entry<T>) raw;
    }

    /**
     * Only an upper bound is enforced, and a length equal to the limit is accepted.
     */
    private static void validateLength(ContextKeyRegistration registration, int length) {
        if (length > registration.maximumEncodedBytes()) throw new IllegalArgumentException("Encoded context value exceeds key limit");
    }

    private record Entry<T>(ContextKeyRegistration registration, ContextCodec<T> codec) {}
}
