/*
 * Holds a bounded set of typed storage keys, each with a schema version, a codec and a byte limit.
 * Values are encoded and decoded only through a key that was registered earlier. All public
 * methods synchronize on the registry, so registering, looking up and coding never overlap. encode
 * and decode both resolve the registered entry first, then check type, key, version and size
 * around the codec call.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.storage.StorageDataCodec;
import dev.jalranor.wildtrack.api.storage.StorageDataKey;
import dev.jalranor.wildtrack.api.storage.StorageDataPayload;
import dev.jalranor.wildtrack.api.storage.StorageDataRegistration;
import dev.jalranor.wildtrack.api.storage.StorageDataRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class DefaultStorageDataRegistry implements StorageDataRegistry {
    /**
     * Upper bound on how many distinct ids can be registered.
     */
    private final int maximumKeys;
    /**
     * Keyed by id in insertion order, so registrations() lists keys in the order they were
     * registered.
     */
    private final Map<Identifier, Entry<?>> entries = new LinkedHashMap<>();

    public DefaultStorageDataRegistry(int maximumKeys) {
        if (maximumKeys < 1) throw new IllegalArgumentException("Maximum storage key count must be positive");
        this.maximumKeys = maximumKeys;
    }

    @Override
    public synchronized <T> StorageDataRegistration register(
            StorageDataKey<T> key,
            int currentVersion,
            StorageDataCodec<T> codec,
            int maximumEncodedBytes
    ) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(codec, "codec");
        if (currentVersion < 1) throw new IllegalArgumentException("Storage schema version must be positive");
        // The per-key limit must fall inside the interface-wide MAXIMUM_ENCODED_BYTES ceiling.
        if (maximumEncodedBytes < 1 || maximumEncodedBytes > MAXIMUM_ENCODED_BYTES) {
            throw new IllegalArgumentException("Storage payload limit must be between 1 and 262144 bytes");
        }
        // Duplicates are detected by id alone, so a second key with the same id but a different
        // value type is also refused.
        if (entries.containsKey(key.id())) {
            throw new IllegalStateException("Storage key is already registered: " + key.id());
        }
        // The duplicate check comes first, so re-registering an existing id reports a duplicate
        // even when the registry is full.
        if (entries.size() >= maximumKeys) {
            throw new IllegalStateException("Storage data registry capacity is full");
        }
        StorageDataRegistration registration =
                new StorageDataRegistration(key, currentVersion, maximumEncodedBytes);
        entries.put(key.id(), new Entry<>(registration, codec));
        return registration;
    }

    @Override
    public synchronized Optional<StorageDataRegistration> find(Identifier id) {
        Entry<?> entry = entries.get(Objects.requireNonNull(id, "id"));
        return entry == null ? Optional.empty() : Optional.of(entry.registration());
    }

    @Override
    public synchronized List<StorageDataRegistration> registrations() {
        List<StorageDataRegistration> registrations = new ArrayList<>(entries.size());
        entries.values().forEach(entry -> registrations.add(entry.registration()));
        return List.copyOf(registrations);
    }

    @Override
    public synchronized <T> StorageDataPayload encode(StorageDataKey<T> key, T value) {
        Entry<T> entry = entry(key);
        Objects.requireNonNull(value, "value");
        // The runtime type check catches values passed through raw or unchecked references.
        if (!key.valueType().isInstance(value)) {
            throw new IllegalArgumentException("Storage value does not match key type");
        }
        // The codec's array is copied before its size is checked, so the returned payload does not
        // share the codec's buffer.
        byte[] encoded = Objects.requireNonNull(entry.codec().encode(value), "codec result").clone();
        checkSize(entry.registration(), encoded.length);
        return new StorageDataPayload(key.id(), entry.registration().currentVersion(), encoded);
    }

    @Override
    public synchronized <T> T decode(StorageDataKey<T> key, StorageDataPayload payload) {
        Entry<T> entry = entry(key);
        Objects.requireNonNull(payload, "payload");
        if (!key.id().equals(payload.key())) {
            throw new IllegalArgumentException("Storage payload belongs to a different key");
        }
        // Older versions are accepted and handed to the codec with their version number; only
        // versions newer than the registration are refused.
        if (payload.version() > entry.registration().currentVersion()) {
            throw new IllegalArgumentException("Storage payload uses a newer schema version");
        }
        // The size is checked before decoding, so an oversized payload never reaches the codec.
        checkSize(entry.registration(), payload.size());
        T value = Objects.requireNonNull(
                entry.codec().decode(payload.version(), payload.bytes()),
                "decoded value"
        );
        if (!key.valueType().isInstance(value)) {
            throw new IllegalArgumentException("Decoded storage value does not match key type");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(StorageDataKey<T> key) {
        Objects.requireNonNull(key, "key");
        Entry<?> raw = entries.get(key.id());
        if (raw == null) throw new IllegalStateException("Storage key is not registered: " + key.id());
        if (!raw.registration().key().equals(key)) {
            throw new IllegalArgumentException("Storage key type differs from its registration");
        }
        return (Entry<T>) raw;
    }

    private static void checkSize(StorageDataRegistration registration, int size) {
        if (size > registration.maximumEncodedBytes()) {
            throw new IllegalArgumentException("Encoded storage value exceeds key limit");
        }
    }

    private record Entry<T>(StorageDataRegistration registration, StorageDataCodec<T> codec) {
    }
}
