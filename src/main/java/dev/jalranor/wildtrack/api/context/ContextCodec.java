package dev.jalranor.wildtrack.api.context;

/** Stable binary encoder paired with one context key. */
public interface ContextCodec<T> {
    /**
     * When a map is decoded, a value longer than the key's registered maximum is rejected.
     */
    byte[] encode(T value);

    T decode(byte[] encoded);
}
