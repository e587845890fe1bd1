/*
 * Keeps discovery records in one append log as a sequence of upsert and delete operations. upsert
 * and delete each append one encoded entry straight to the file, with no queue. loadAll replays
 * every valid entry in file order into a map keyed by subject, dimension and location. The last
 * operation for a key decides whether that record exists and what it holds.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.discovery.DiscoveryScope;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.internal.discovery.DefaultDiscoveryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Append-only file store for discovery upserts and deletions. {@link #loadAll()} materialises the
 * current records by replaying valid entries in order.
 */
public final class DiscoveryRecordFileStore {
    /**
     * These two magic values set this log apart from the cell and alias logs, which use different
     * values.
     */
    private static final int FILE_MAGIC = 0x5754_4446; // WTDF
    private static final int ENTRY_MAGIC = 0x5754_4431; // WTD1
    private static final int MAXIMUM_PAYLOAD_BYTES = 64 * 1024;

    private final AppendLog log;

    public DiscoveryRecordFileStore(Path root) {
        log = new AppendLog(root.toAbsolutePath().normalize().resolve("discoveries.wtd"),
                FILE_MAGIC, ENTRY_MAGIC, MAXIMUM_PAYLOAD_BYTES);
    }

    public synchronized void upsert(DefaultDiscoveryService.DurableRecord record) throws IOException {
        log.append(encode(record.subject(), record.dimension(), record.location(), record));
    }

    public synchronized void delete(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId location)
            throws IOException {
        log.append(encode(subject, dimension, location, null));
    }

    /**
     * A key keeps its first position in the map when it is upserted again, but moves to the end if
     * it is deleted and then upserted. One undecodable payload throws and fails the whole load.
     */
    public synchronized List<DefaultDiscoveryService.DurableRecord> loadAll() throws IOException {
        var records = new LinkedHashMap<Key, DefaultDiscoveryService.DurableRecord>();
        for (byte[] payload : log.readAll()) {
            decode(payload, records);
        }
        return List.copyOf(records.values());
    }

    /** A null record encodes a deletion of the subject, dimension and location. */
    private static byte[] encode(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId location,
            DefaultDiscoveryService.DurableRecord record) throws IOException {
        var bytes = new ByteArrayOutputStream(160);
        try (var output = new DataOutputStream(bytes)) {
            // The payload is an operation byte (0 delete, 1 upsert), the scope ordinal, the player
            // UUID text or an empty string, the dimension and the location. An upsert adds the
            // policy id and the triggering player. writeUTF throws UTFDataFormatException, an
            // IOException, for any string over 65535 encoded bytes.
            output.writeByte(record == null ? 0 : 1);
            // The ordinal is what gets stored, so reordering the DiscoveryScope constants changes
            // the meaning of saved records.
            output.writeByte(subject.scope().ordinal());
            output.writeUTF(subject.player().map(UUID::toString).orElse(""));
            output.writeUTF(dimension.identifier().toString());
            output.writeUTF(location.toString());
            if (record != null) {
                output.writeUTF(record.policyId().toString());
                output.writeUTF(record.triggeringPlayer().toString());
            }
        }
        return bytes.toByteArray();
    }

    private static void decode(byte[] payload, LinkedHashMap<Key, DefaultDiscoveryService.DurableRecord> records)
            throws IOException {
        try (var input = new DataInputStream(new ByteArrayInputStream(payload))) {
            var operation = input.readUnsignedByte();
            // An ordinal beyond the enum throws ArrayIndexOutOfBoundsException, which the catch
            // below turns into an IOException.
            var scope = DiscoveryScope.values()[input.readUnsignedByte()];
            var player = input.readUTF();
            var subject = new DiscoverySubject(scope,
                    player.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(player)));
            var key = new Key(subject, ResourceKey.create(Registries.DIMENSION, Identifier.parse(input.readUTF())),
                    new LocationId(Identifier.parse(input.readUTF())));
            // Deleting a key that is not present leaves the map unchanged.
            if (operation == 0) {
                records.remove(key);
            } else if (operation == 1) {
                records.put(key, new DefaultDiscoveryService.DurableRecord(subject, key.dimension(), key.location(),
                        Identifier.parse(input.readUTF()), UUID.fromString(input.readUTF())));
            } else {
                throw new IOException("Unknown discovery record operation");
            }
            // A byte array stream reports exactly the bytes left, so any data after the expected
            // fields rejects the record.
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in discovery record");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            // Bad UUID text and out-of-range ordinals surface as one exception type, so callers of
            // loadAll only need to handle IOException.
            throw new IOException("Invalid discovery record", exception);
        }
    }

    private record Key(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId location) {
    }
}
