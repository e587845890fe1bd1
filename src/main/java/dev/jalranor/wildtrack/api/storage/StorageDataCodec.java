package dev.jalranor.wildtrack.api.storage;

/**
 * Converts extension values to their declared binary representation.
 *
 * <p>Implementations must be deterministic: equivalent values should encode to equivalent bytes and
 * corrupt payloads should be rejected instead of decoded partially.
 */
public interface StorageDataCodec<T> {
    /**
     * Encodes one value according to the schema version declared during registration.
     */
    byte[] encode(T value);

    /**
     * Decodes one payload written with the given schema version.
     */
    T decode(int version, byte[] bytes);
}
