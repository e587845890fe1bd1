/*
 * Serializes a ContextValueMap into framed bytes and parses them back against a registry. Encoding
 * writes the entries, sorted by identifier text, into a payload, then prefixes a header of magic,
 * version, payload length and a CRC32 of the payload. Decoding checks the header, length and
 * checksum before reading entries, rejects unregistered ids, oversized or duplicate values and
 * trailing bytes, and has the registry decode each value, so a map is returned only when every
 * value decodes.
 */
package dev.jalranor.wildtrack.api.context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.CRC32;

import net.minecraft.resources.Identifier;

/**
 * Deterministic, checksummed binary codec for persisted context value maps.
 *
 * <p>Values are validated against the registry before a decoded map is returned.
 * Unregistered identifiers are rejected.</p>
 */
public final class ContextValueMapBinaryCodec {
    private static final int MAGIC = 0x57544356;
    private static final short VERSION = 1;
    /**
     * The payload also holds the count, identifiers and length prefixes, so this cap is 32,768
     * bytes above the map's value-byte limit.
     */
    private static final int MAXIMUM_PAYLOAD_BYTES = 1_081_344;

    private ContextValueMapBinaryCodec() {}

    public static byte[] encode(ContextValueMap values) {
        Objects.requireNonNull(values, "values");
        try {
            ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream(values.totalEncodedBytes() + 64);
            try (DataOutputStream payload = new DataOutputStream(payloadBytes)) {
                // Sorting by identifier string makes equal maps encode to identical bytes,
                // whatever the iteration order of the map.
                List<Map.Entry<Identifier, byte[]>> entries = values.encodedEntries().entrySet().stream()
                        .sorted(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)))
                        .toList();
                payload.writeShort(entries.size());
                for (Map.Entry<Identifier, byte[]> entry : entries) {
                    // writeUTF writes a two-byte length prefix; an identifier over 65535 encoded
                    // bytes throws an IOException, which is rethrown as IllegalStateException.
                    payload.writeUTF(entry.getKey().toString());
                    payload.writeInt(entry.getValue().length);
                    payload.write(entry.getValue());
                }
            }

            byte[] payload = payloadBytes.toByteArray();
            if (payload.length > MAXIMUM_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Encoded context value map exceeds binary limit");
            }
            CRC32 checksum = new CRC32();
            checksum.update(payload);
            // The header is 14 bytes: 4 for the magic, 2 for the version, 4 for the length and 4
            // for the checksum.
            ByteArrayOutputStream resultBytes = new ByteArrayOutputStream(payload.length + 14);
            try (DataOutputStream result = new DataOutputStream(resultBytes)) {
                result.writeInt(MAGIC);
                result.writeShort(VERSION);
                result.writeInt(payload.length);
                result.writeInt((int) checksum.getValue());
                result.write(payload);
            }
            return resultBytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unexpected in-memory context encoding failure", exception);
        }
    }

    public static ContextValueMap decode(byte[] encoded, ContextKeyRegistry registry) {
        Objects.requireNonNull(encoded, "encoded");
        Objects.requireNonNull(registry, "registry");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (input.readInt() != MAGIC) {
                throw new IllegalArgumentException("Unknown context value map magic value");
            }
            short version = input.readShort();
            if (version != VERSION) {
                throw new IllegalArgumentException("Unsupported context value map version: " + version);
            }
            int length = input.readInt();
            // The length must match the bytes left after the checksum field, so truncated or
            // padded input fails here. Example: an empty map is 16 bytes; after the first 10 are
            // read, 6 remain, and 6 minus 4 gives the required 2, the count alone.
            if (length < 2 || length > MAXIMUM_PAYLOAD_BYTES || length != input.available() - Integer.BYTES) {
                throw new IllegalArgumentException("Invalid context value map payload length");
            }
            int expectedChecksum = input.readInt();
            byte[] payloadBytes = input.readNBytes(length);
            CRC32 checksum = new CRC32();
            checksum.update(payloadBytes);
            if ((int) checksum.getValue() != expectedChecksum) {
                throw new IllegalArgumentException("Context value map checksum mismatch");
            }

            try (DataInputStream payload = new DataInputStream(new ByteArrayInputStream(payloadBytes))) {
                // The count is read unsigned to match the writer, and values above 256 are
                // rejected before any entries are read.
                int count = payload.readUnsignedShort();
                if (count > ContextValueMap.MAXIMUM_ENTRIES) {
                    throw new IllegalArgumentException("Context value map has too many entries");
                }
                LinkedHashMap<Identifier, byte[]> values = new LinkedHashMap<>();
                int totalBytes = 0;
                for (int index = 0; index < count; index++) {
                    Identifier id = Identifier.parse(payload.readUTF());
                    ContextKeyRegistration registration = registry.find(id)
                            .orElseThrow(() -> new IllegalArgumentException("Context key is not registered: " + id));
                    int valueLength = payload.readInt();
                    // The per-key limit and the remaining bytes are checked before reading, so a
                    // forged length cannot cause an oversized read or a silently short array.
                    if (valueLength < 0 || valueLength > registration.maximumEncodedBytes() || valueLength > payload.available()) {
                        throw new IllegalArgumentException("Invalid encoded context value length for " + id);
                    }
                    byte[] value = payload.readNBytes(valueLength);
                    if (values.put(id, value) != null) {
                        throw new IllegalArgumentException("Duplicate encoded context key: " + id);
                    }
                    // addExact turns int overflow into an ArithmeticException, which the outer
                    // catch reports as oversized input.
                    totalBytes = Math.addExact(totalBytes, valueLength);
                    if (totalBytes > ContextValueMap.MAXIMUM_TOTAL_BYTES) {
                        throw new IllegalArgumentException("Context value map exceeds total byte limit");
                    }
                    validateValue(registry, registration.key(), value);
                }
                // Bytes left after the last entry mean the count and the contents disagree, even
                // though the checksum matched.
                if (payload.available() != 0) {
                    throw new IllegalArgumentException("Context value map contains trailing data");
                }
                return ContextValueMap.fromValidatedEncoded(values, totalBytes);
            }
        } catch (IOException | ArithmeticException exception) {
            // Any short read throws an EOFException, which lands here as well.
            throw new IllegalArgumentException("Truncated or oversized context value map", exception);
        }
    }

    /**
     * The decoded value is discarded; the call only makes a codec exception reject the whole map.
     */
    private static <T> void validateValue(ContextKeyRegistry registry, ContextKey<T> key, byte[] encoded) {
        registry.decode(key, encoded);
    }
}
