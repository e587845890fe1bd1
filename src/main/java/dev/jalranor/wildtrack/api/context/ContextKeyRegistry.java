package dev.jalranor.wildtrack.api.context;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Registry binding typed context keys to their stable binary codecs.
 *
 * <p>A value map stores opaque bytes; the registry encodes and decodes
 * registered values.</p>
 */
public interface ContextKeyRegistry {
    /** Maximum size for one encoded value. */
    int MAXIMUM_ENCODED_BYTES = 65_536;

    <T> ContextKeyRegistration register(ContextKey<T> key, ContextCodec<T> codec, int maximumEncodedBytes);

    /**
     * Binary decoding looks up every stored id here. An empty result makes the whole map fail to
     * decode.
     */
    Optional<ContextKeyRegistration> find(Identifier id);

    List<ContextKeyRegistration> registrations();

    <T> byte[] encode(ContextKey<T> key, T value);

    <T> T decode(ContextKey<T> key, byte[] encoded);
}
