/*
 * Converts one structure start to and from a self-contained byte array. The layout is magic,
 * version, dimension, structure, start chunk, tags and pieces with block bounds. An optional start
 * center and optional start bounds follow, each behind a presence flag. encode always writes
 * version 3, while decode accepts versions 1 to 3 and reads only the fields each version carries,
 * leaving the absent optionals empty. Every validation failure surfaces as IOException.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.internal.location.VanillaStructureProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Stable binary codec for storage units exposed through {@code StructureStart}. */
final class StructureStartBinaryCodec {
    private static final int MAGIC = 0x5754_5353; // WTSS
    /**
     * Payloads of version 2 and up carry the start center, and version 3 adds the start bounds;
     * decode branches on these thresholds.
     */
    private static final short VERSION = 3;
    private static final int MAXIMUM_TAGS = 2048;
    /**
     * This is 16384. Both caps are applied before a loop or list is sized from a count read out of
     * the payload.
     */
    private static final int MAXIMUM_PIECES = 16 * 1024;

    private StructureStartBinaryCodec() {
    }

    static byte[] encode(VanillaStructureProvider.StoredStart start) throws IOException {
        var bytes = new ByteArrayOutputStream(512);
        try (var output = new DataOutputStream(bytes)) {
            output.writeInt(MAGIC);
            output.writeShort(VERSION);
            output.writeUTF(start.dimension().toString());
            output.writeUTF(start.structure().toString());
            output.writeInt(start.startChunk().x());
            output.writeInt(start.startChunk().z());

            output.writeInt(start.tags().size());
            // Sorted so that equal tag sets encode to identical bytes, while pieces keep their
            // list order.
            for (var tag : start.tags().stream().sorted().toList()) {
                output.writeUTF(tag.toString());
            }
            output.writeInt(start.pieces().size());
            for (var piece : start.pieces()) {
                output.writeUTF(piece.type().toString());
                BoundingBox box = piece.bounds();
                output.writeInt(box.minX());
                output.writeInt(box.minY());
                output.writeInt(box.minZ());
                output.writeInt(box.maxX());
                output.writeInt(box.maxY());
                output.writeInt(box.maxZ());
            }
            // Each optional is written as a boolean flag, with its values only when the flag is
            // true, so decode must read the flag first.
            output.writeBoolean(start.startCenter().isPresent());
            if (start.startCenter().isPresent()) {
                var center = start.startCenter().orElseThrow();
                output.writeInt(center.getX());
                output.writeInt(center.getY());
                output.writeInt(center.getZ());
            }
            output.writeBoolean(start.startBounds().isPresent());
            if (start.startBounds().isPresent()) {
                var box = start.startBounds().orElseThrow();
                // writeDouble stores the raw 64-bit value, so bounds round-trip exactly.
                output.writeDouble(box.minX);
                output.writeDouble(box.minY);
                output.writeDouble(box.minZ);
                output.writeDouble(box.maxX);
                output.writeDouble(box.maxY);
                output.writeDouble(box.maxZ);
            }
        }
        return bytes.toByteArray();
    }

    static VanillaStructureProvider.StoredStart decode(byte[] payload) throws IOException {
        try (var input = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (input.readInt() != MAGIC) {
                throw new IOException("Unknown structure record magic");
            }
            var version = input.readShort();
            // Unlike the POI codec, older versions are accepted here, while zero, negative and
            // newer versions are rejected.
            if (version < 1 || version > VERSION) {
                throw new IOException("Unsupported structure record version: " + version);
            }
            Identifier dimension = Identifier.parse(input.readUTF());
            Identifier structure = Identifier.parse(input.readUTF());
            var chunk = new ChunkPos(input.readInt(), input.readInt());
            var tagCount = boundedCount(input.readInt(), MAXIMUM_TAGS, "tags");
            var tags = new LinkedHashSet<Identifier>();
            for (var i = 0; i < tagCount; i++) {
                tags.add(Identifier.parse(input.readUTF()));
            }
            var pieceCount = boundedCount(input.readInt(), MAXIMUM_PIECES, "pieces");
            // A count of zero passes boundedCount but is rejected here, so every decoded start has
            // at least one piece.
            if (pieceCount == 0) {
                throw new IOException("Stored structure has no pieces");
            }
            var pieces = new ArrayList<VanillaStructureProvider.StoredPiece>(pieceCount);
            for (var i = 0; i < pieceCount; i++) {
                var type = Identifier.parse(input.readUTF());
                var box = new BoundingBox(input.readInt(), input.readInt(), input.readInt(),
                        input.readInt(), input.readInt(), input.readInt());
                pieces.add(new VanillaStructureProvider.StoredPiece(type, box));
            }
            // Version 1 payloads end after the pieces. The short-circuit skips reading a flag that
            // would otherwise hit end of input.
            var startCenter = version >= 2 && input.readBoolean()
                    ? Optional.of(new BlockPos(input.readInt(), input.readInt(), input.readInt()))
                    : Optional.<BlockPos>empty();
            var startBounds = Optional.<AABB>empty();
            if (version >= 3 && input.readBoolean()) {
                var minX = input.readDouble();
                var minY = input.readDouble();
                var minZ = input.readDouble();
                var maxX = input.readDouble();
                var maxY = input.readDouble();
                var maxZ = input.readDouble();
                // Each axis needs a strictly positive extent: min 0 with max 0 on X is rejected,
                // while min 0 with max 1 is accepted.
                if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
                    throw new IOException("Inverted structure start bounds");
                }
                startBounds = Optional.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
            }
            // Bytes left over after the fields of the record's version mean the payload does not
            // fit that version's layout.
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in structure record");
            }
            return new VanillaStructureProvider.StoredStart(dimension, structure, chunk, tags,
                    pieces, startCenter, startBounds);
        } catch (IllegalArgumentException exception) {
            // An IllegalArgumentException raised while building values becomes an IOException, so
            // callers see a single failure type.
            throw new IOException("Invalid structure record", exception);
        }
    }

    /**
     * Returns the value unchanged when it lies in 0..maximum. For tags, 2048 passes, while -1 or
     * 2049 throws with the name in the message.
     */
    private static int boundedCount(int value, int maximum, String name) throws IOException {
        if (value < 0 || value > maximum) {
            throw new IOException("Invalid structure " + name + " count");
        }
        return value;
    }
}
