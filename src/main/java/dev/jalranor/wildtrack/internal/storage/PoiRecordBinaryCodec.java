/*
 * Converts one POI mutation to and from a self-contained byte array. The layout is magic, version,
 * an operation byte (1 for upsert, 0 for delete) and the stable ID. Upserts follow this with
 * dimension, type, position, free tickets and tags. The file store frames these payloads and calls
 * decode while replaying. Decoding checks each structural field and reports every mismatch as
 * IOException, so callers handle one exception type.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.internal.location.VanillaPoiProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/** Binary codec for stable-ID POI upserts and deletions. */
final class PoiRecordBinaryCodec {
    private static final int MAGIC = 0x5754_5052; // WTPR
    private static final short VERSION = 1;
    private static final int MAXIMUM_TAGS = 2048;

    private PoiRecordBinaryCodec() {
    }

    static byte[] encodeUpsert(VanillaPoiProvider.StoredPoi poi) throws IOException {
        var bytes = new ByteArrayOutputStream(192);
        try (var output = new DataOutputStream(bytes)) {
            output.writeInt(MAGIC);
            output.writeShort(VERSION);
            output.writeByte(1);
            // The ID is computed from dimension, type and position rather than taken from the
            // caller. This lets decode recompute it and reject records whose ID and contents
            // disagree.
            output.writeUTF(VanillaPoiProvider.poiId(poi.dimension(), poi.type(), poi.position())
                    .toString());
            output.writeUTF(poi.dimension().toString());
            output.writeUTF(poi.type().toString());
            output.writeInt(poi.position().getX());
            output.writeInt(poi.position().getY());
            output.writeInt(poi.position().getZ());
            output.writeInt(poi.freeTickets());
            output.writeInt(poi.tags().size());
            // Sorting makes the bytes independent of the set's iteration order, so equal tag sets
            // encode identically.
            for (var tag : poi.tags().stream().sorted().toList()) {
                output.writeUTF(tag.toString());
            }
        }
        return bytes.toByteArray();
    }

    static byte[] encodeDelete(LocationId id) throws IOException {
        var bytes = new ByteArrayOutputStream(64);
        try (var output = new DataOutputStream(bytes)) {
            output.writeInt(MAGIC);
            output.writeShort(VERSION);
            output.writeByte(0);
            output.writeUTF(id.toString());
        }
        return bytes.toByteArray();
    }

    static Mutation decode(byte[] payload) throws IOException {
        try (var input = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (input.readInt() != MAGIC) {
                throw new IOException("Unknown POI record magic");
            }
            var version = input.readShort();
            // Only the exact current version is accepted, and any other value fails the whole
            // record.
            if (version != VERSION) {
                throw new IOException("Unsupported POI record version: " + version);
            }
            var operation = input.readUnsignedByte();
            var id = new LocationId(Identifier.parse(input.readUTF()));
            VanillaPoiProvider.StoredPoi poi = null;
            if (operation == 1) {
                var dimension = Identifier.parse(input.readUTF());
                var type = Identifier.parse(input.readUTF());
                var position = new BlockPos(input.readInt(), input.readInt(), input.readInt());
                var freeTickets = input.readInt();
                var tagCount = input.readInt();
                // The count is checked before the loop, so a corrupt value cannot drive billions
                // of reads.
                if (tagCount < 0 || tagCount > MAXIMUM_TAGS) {
                    throw new IOException("Invalid POI tag count");
                }
                var tags = new LinkedHashSet<Identifier>();
                for (var i = 0; i < tagCount; i++) {
                    tags.add(Identifier.parse(input.readUTF()));
                }
                poi = new VanillaPoiProvider.StoredPoi(dimension, type, position, tags, freeTickets);
                // This runs after the POI is built, so a record whose ID bytes parse but name a
                // different POI is rejected instead of being stored under the wrong key.
                if (!id.equals(VanillaPoiProvider.poiId(dimension, type, position))) {
                    throw new IOException("POI record identity does not match its contents");
                }
            } else if (operation != 0) {
                throw new IOException("Unknown POI record operation");
            }
            // A ByteArrayInputStream reports exactly the number of unread bytes, so any bytes
            // after the last expected field mark the payload as malformed.
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in POI record");
            }
            return new Mutation(id, poi);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Invalid POI record", exception);
        }
    }

    /** A null POI represents a deleted stable record. */
    record Mutation(LocationId id, VanillaPoiProvider.StoredPoi poi) {
        boolean deletion() {
            return poi == null;
        }
    }
}
