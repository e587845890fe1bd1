/*
 * Converts a SubterraneanProfile to and from a self-checking binary record. The record is a
 * fourteen-byte header (magic, version, payload length, CRC32 of the payload) followed by a
 * DataOutputStream payload. encode always writes the current version; decode also accepts five
 * older versions and fills in defaults for the fields they lack. The payload runs in a fixed
 * order: identity and counters, entrance words, per-face boundary masks, air bounds, fractions,
 * the optional largest void shape, then detailed boundary components, which reuse the same shape
 * writer and reader. Malformed input detected by decode is reported as IllegalArgumentException.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.subterranean.BoundaryOpeningMask;
import dev.jalranor.wildtrack.api.subterranean.BoundaryVoidComponent;
import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.EntranceColumnMask;
import dev.jalranor.wildtrack.api.subterranean.HorizontalFace;
import dev.jalranor.wildtrack.api.subterranean.LargestVoidShape;
import dev.jalranor.wildtrack.api.subterranean.SparseBoundaryOpening;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.zip.CRC32;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class SubterraneanProfileBinaryCodec {
    private static final int MAGIC = 0x57545350;
    /**
     * Each constant here marks the first version whose payload holds a field: 2 the boundary
     * masks, 3 the fingerprint, 4 the surface component count and entrance words, 5 the largest
     * void shape, 6 the detailed boundary components.
     */
    private static final short VERSION = 6;
    private static final short SHAPE_VERSION = 5;
    private static final short ENTRANCE_VERSION = 4;
    private static final short FINGERPRINT_VERSION = 3;
    private static final short TOPOLOGY_VERSION = 2;
    private static final short LEGACY_VERSION = 1;
    /**
     * Applies to the payload alone, not to the fourteen-byte header.
     */
    private static final int MAXIMUM_PAYLOAD_BYTES = 256 * 1024;
    private static final int MAXIMUM_BOUNDARY_COMPONENTS = 4_096;
    /**
     * Caps the number of sparse cells summed over all components and faces of one profile, not per
     * face.
     */
    private static final int MAXIMUM_SPARSE_CELLS = 32_768;

    private SubterraneanProfileBinaryCodec() {}

    public static byte[] encode(SubterraneanProfile profile) {
        try {
            ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream(128);
            try (DataOutputStream payload = new DataOutputStream(payloadBytes)) {
                // The dimension is stored as identifier text and turned back into a key by the
                // caller's resolver on decode.
                payload.writeUTF(profile.dimension().identifier().toString());
                payload.writeInt(profile.chunkPosition().x());
                payload.writeInt(profile.chunkPosition().z());
                payload.writeLong(profile.revision());
                payload.writeLong(profile.contentFingerprint().high());
                payload.writeLong(profile.contentFingerprint().low());
                // Stored by ordinal in one byte, so reordering Completeness constants changes the
                // meaning of existing records.
                payload.writeByte(profile.completeness().ordinal());
                payload.writeInt(profile.analyzedUndergroundBlocks());
                payload.writeInt(profile.undergroundAirBlocks());
                payload.writeInt(profile.deepAirBlocks());
                payload.writeInt(profile.undergroundFluidBlocks());
                payload.writeInt(profile.boundaryAirBlocks());
                payload.writeInt(profile.connectedVoidComponents());
                payload.writeInt(profile.boundaryConnectedComponents());
                payload.writeInt(profile.largestVoidBlocks());
                payload.writeInt(profile.surfaceConnectedComponents());
                // No count is written; decode reads exactly EntranceColumnMask.WORD_COUNT words
                // back, so the mask must hold that many.
                for (long word : profile.entranceCandidates().words()) {
                    payload.writeLong(word);
                }
                // Faces are written and read in HorizontalFace.values() order, so that enum's
                // constant order is part of the format.
                for (HorizontalFace face : HorizontalFace.values()) {
                    BoundaryOpeningMask mask = profile.boundaryOpenings().get(face);
                    payload.writeInt(mask.minimumY());
                    payload.writeInt(mask.maximumYExclusive());
                    long[] words = mask.words();
                    payload.writeInt(words.length);
                    for (long word : words) {
                        payload.writeLong(word);
                    }
                }
                payload.writeBoolean(profile.minimumAirY().isPresent());
                // Both air bounds sit behind one flag; encoding expects maximumAirY to be present
                // whenever minimumAirY is.
                if (profile.minimumAirY().isPresent()) {
                    payload.writeInt(profile.minimumAirY().getAsInt());
                    payload.writeInt(profile.maximumAirY().orElseThrow());
                }
                payload.writeDouble(profile.undergroundAirFraction());
                payload.writeDouble(profile.deepAirFraction());
                payload.writeBoolean(profile.largestVoidShape().isPresent());
                if (profile.largestVoidShape().isPresent()) {
                    writeShape(payload, profile.largestVoidShape().orElseThrow());
                }
                payload.writeInt(profile.boundaryVoidComponents().size());
                for (BoundaryVoidComponent component : profile.boundaryVoidComponents()) {
                    payload.writeInt(component.localId());
                    writeShape(payload, component.shape());
                    for (HorizontalFace face : HorizontalFace.values()) {
                        SparseBoundaryOpening opening = component.openings().get(face);
                        payload.writeInt(opening.minimumY());
                        payload.writeInt(opening.maximumYExclusive());
                        int[] cells = opening.cells();
                        payload.writeInt(cells.length);
                        for (int cell : cells) {
                            // Cells are stored as two-byte unsigned shorts, so values above 65535
                            // cannot be represented and are rejected.
                            if (cell > 0xFFFF) {
                                throw new IllegalArgumentException("Sparse boundary cell exceeds storage range");
                            }
                            payload.writeShort(cell);
                        }
                    }
                }
            }
            byte[] encodedPayload = payloadBytes.toByteArray();
            // Example: a 300000-byte payload exceeds the 262144-byte limit and is rejected before
            // any header is built.
            if (encodedPayload.length > MAXIMUM_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Subterranean profile payload exceeds storage limit");
            }
            CRC32 checksum = new CRC32();
            checksum.update(encodedPayload);
            // 14 = magic (4) + version (2) + length (4) + checksum (4).
            ByteArrayOutputStream recordBytes = new ByteArrayOutputStream(encodedPayload.length + 14);
            try (DataOutputStream record = new DataOutputStream(recordBytes)) {
                record.writeInt(MAGIC);
                record.writeShort(VERSION);
                record.writeInt(encodedPayload.length);
                // The cast keeps the low 32 bits of the CRC32 value, so decode can compare it
                // directly with a readInt result.
                record.writeInt((int) checksum.getValue());
                record.write(encodedPayload);
            }
            return recordBytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Unexpected in-memory profile encoding failure", exception);
        }
    }

    public static SubterraneanProfile decode(
        byte[] encoded,
        Function<Identifier, ResourceKey<Level>> dimensionResolver
    ) {
        if (encoded == null || dimensionResolver == null) {
            throw new NullPointerException("Encoded profile and dimension resolver are required");
        }
        try (DataInputStream record = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (record.readInt() != MAGIC) {
                throw new IllegalArgumentException("Subterranean profile has an unknown magic value");
            }
            short version = record.readShort();
            // Any of the six known versions passes; an unknown version fails before the payload is
            // touched.
            if (version != VERSION
                && version != SHAPE_VERSION
                && version != ENTRANCE_VERSION
                && version != FINGERPRINT_VERSION
                && version != TOPOLOGY_VERSION
                && version != LEGACY_VERSION
            ) {
                throw new IllegalArgumentException(
                    "Unsupported subterranean profile version: " + version
                );
            }
            int payloadLength = record.readInt();
            // After magic, version and length (10 bytes), exactly the 4-byte checksum plus the
            // payload must remain. Example: a 110-byte record leaves 100 bytes, so payloadLength
            // must be 96; missing or extra bytes fail here.
            if (payloadLength < 1
                || payloadLength > MAXIMUM_PAYLOAD_BYTES
                || payloadLength != record.available() - Integer.BYTES
            ) {
                throw new IllegalArgumentException(
                    "Invalid subterranean profile payload length"
                );
            }
            int expectedChecksum = record.readInt();
            byte[] payloadBytes = record.readNBytes(payloadLength);
            CRC32 checksum = new CRC32();
            checksum.update(payloadBytes);
            // Compared as ints, matching the cast in encode.
            if ((int) checksum.getValue() != expectedChecksum) {
                throw new IllegalArgumentException("Subterranean profile checksum mismatch");
            }
            try (DataInputStream payload = new DataInputStream(
                new ByteArrayInputStream(payloadBytes)
            )) {
                Identifier dimensionId = parseIdentifier(payload.readUTF());
                ResourceKey<Level> dimension = dimensionResolver.apply(dimensionId);
                ChunkPos chunk = new ChunkPos(payload.readInt(), payload.readInt());
                long revision = payload.readLong();
                // Records older than version 3 carry no fingerprint and decode with
                // ContentFingerprint.UNKNOWN.
                ContentFingerprint fingerprint = version >= FINGERPRINT_VERSION
                    ? new ContentFingerprint(payload.readLong(), payload.readLong())
                    : ContentFingerprint.UNKNOWN;
                // Read unsigned, giving 0..255, so the bounds check below catches any unknown
                // ordinal.
                int completenessOrdinal = payload.readUnsignedByte();
                Completeness[] completenessValues = Completeness.values();
                if (completenessOrdinal >= completenessValues.length) {
                    throw new IllegalArgumentException(
                        "Unknown completeness value: " + completenessOrdinal
                    );
                }
                int analyzed = payload.readInt();
                int air = payload.readInt();
                int deepAir = payload.readInt();
                int fluid = payload.readInt();
                int boundaryAir = payload.readInt();
                int components = payload.readInt();
                int boundaryComponents = payload.readInt();
                int largest = payload.readInt();
                // Before version 4, the surface component count defaults to zero and the entrance
                // words stay all zero.
                int surfaceComponents = version >= ENTRANCE_VERSION ? payload.readInt() : 0;
                long[] entranceWords = new long[EntranceColumnMask.WORD_COUNT];
                if (version >= ENTRANCE_VERSION) {
                    for (int index = 0; index < entranceWords.length; index++) {
                        entranceWords[index] = payload.readLong();
                    }
                }
                // Version 1 records hold no masks, so each face gets an empty placeholder mask
                // instead.
                Map<HorizontalFace, BoundaryOpeningMask> boundaryOpenings =
                    version >= TOPOLOGY_VERSION
                        ? readBoundaryOpenings(payload)
                        : emptyLegacyBoundaryOpenings();

                boolean hasAirBounds = payload.readBoolean();
                OptionalInt minimumAirY = OptionalInt.empty();
                OptionalInt maximumAirY = OptionalInt.empty();
                if (hasAirBounds) {
                    minimumAirY = OptionalInt.of(payload.readInt());
                    maximumAirY = OptionalInt.of(payload.readInt());
                }
                double airFraction = payload.readDouble();
                double deepFraction = payload.readDouble();
                Optional<LargestVoidShape> largestShape = Optional.empty();
                // The presence flag is read only from version 5 on, because older payloads have no
                // byte for it.
                if (version >= SHAPE_VERSION && payload.readBoolean()) {
                    largestShape = Optional.of(readShape(payload));
                }
                List<BoundaryVoidComponent> detailedComponents =
                    version >= VERSION ? readBoundaryComponents(payload) : List.of();
                // Leftover bytes mean the payload does not fit the layout its version implies, so
                // they are rejected.
                if (payload.available() != 0) {
                    throw new IllegalArgumentException(
                        "Subterranean profile contains trailing payload data"
                    );
                }
                return new SubterraneanProfile(
                    dimension,
                    chunk,
                    revision,
                    fingerprint,
                    completenessValues[completenessOrdinal],
                    analyzed,
                    air,
                    deepAir,
                    fluid,
                    boundaryAir,
                    components,
                    boundaryComponents,
                    largest,
                    largestShape,
                    surfaceComponents,
                    new EntranceColumnMask(entranceWords),
                    boundaryOpenings,
                    minimumAirY,
                    maximumAirY,
                    airFraction,
                    deepFraction,
                    detailedComponents
                );
            }
        } catch (IOException exception) {
            // An EOFException from any read means the payload ended before all fields of its
            // version were read.
            throw new IllegalArgumentException("Truncated subterranean profile", exception);
        }
    }

    /**
     * Local X and Z extents are written as single bytes and read back unsigned, so only values
     * 0..255 survive a round trip unchanged.
     */
    private static void writeShape(DataOutputStream output, LargestVoidShape shape)
        throws IOException {
        output.writeInt(shape.blocks());
        output.writeByte(shape.minimumLocalX());
        output.writeByte(shape.maximumLocalX());
        output.writeInt(shape.minimumY());
        output.writeInt(shape.maximumY());
        output.writeByte(shape.minimumLocalZ());
        output.writeByte(shape.maximumLocalZ());
        output.writeBoolean(shape.touchesChunkBoundary());
        output.writeBoolean(shape.touchesSurface());
    }

    private static LargestVoidShape readShape(DataInputStream input) throws IOException {
        return new LargestVoidShape(
            input.readInt(),
            input.readUnsignedByte(),
            input.readUnsignedByte(),
            input.readInt(),
            input.readInt(),
            input.readUnsignedByte(),
            input.readUnsignedByte(),
            input.readBoolean(),
            input.readBoolean()
        );
    }

    private static List<BoundaryVoidComponent> readBoundaryComponents(DataInputStream input)
        throws IOException {
        int count = input.readInt();
        // Bounding the count before allocating keeps a corrupt count from forcing a huge list
        // allocation.
        if (count < 0 || count > MAXIMUM_BOUNDARY_COMPONENTS) {
            throw new IllegalArgumentException("Invalid boundary component count");
        }
        List<BoundaryVoidComponent> components = new ArrayList<>(count);
        int sparseCells = 0;
        for (int index = 0; index < count; index++) {
            int localId = input.readInt();
            LargestVoidShape shape = readShape(input);
            EnumMap<HorizontalFace, SparseBoundaryOpening> openings =
                new EnumMap<>(HorizontalFace.class);
            for (HorizontalFace face : HorizontalFace.values()) {
                int minimumY = input.readInt();
                int maximumYExclusive = input.readInt();
                int cellCount = input.readInt();
                // The running total is checked before the cells are read: with 30000 cells already
                // read, a face declaring 3000 more (33000 in total) fails.
                if (cellCount < 0
                    || cellCount > MAXIMUM_SPARSE_CELLS
                    || sparseCells + cellCount > MAXIMUM_SPARSE_CELLS
                ) {
                    throw new IllegalArgumentException("Invalid sparse boundary cell count");
                }
                int[] cells = new int[cellCount];
                for (int cell = 0; cell < cellCount; cell++) {
                    cells[cell] = input.readUnsignedShort();
                }
                sparseCells += cellCount;
                openings.put(
                    face,
                    new SparseBoundaryOpening(minimumY, maximumYExclusive, cells)
                );
            }
            components.add(new BoundaryVoidComponent(localId, shape, openings));
        }
        // Returns an immutable copy of the decoded components.
        return List.copyOf(components);
    }

    /**
     * Reads one dense mask per face in HorizontalFace order, the counterpart of the mask loop in
     * encode.
     */
    private static Map<HorizontalFace, BoundaryOpeningMask> readBoundaryOpenings(
        DataInputStream payload
    ) throws IOException {
        EnumMap<HorizontalFace, BoundaryOpeningMask> result = new EnumMap<>(HorizontalFace.class);
        for (HorizontalFace face : HorizontalFace.values()) {
            int minimumY = payload.readInt();
            int maximumYExclusive = payload.readInt();
            int wordCount = payload.readInt();
            // 16 boundary cells per block layer, packed into 64-bit words
            int expectedWords = ((maximumYExclusive - minimumY) * 16 + Long.SIZE - 1)
                / Long.SIZE;
            // Worked example: minimumY -64 and maximumYExclusive 320 give 384 layers and 6144
            // bits, so exactly 96 words. Three layers need 48 bits and still one word. A
            // non-positive height is rejected by the same condition whatever expectedWords came
            // to, and the 32768 cap bounds the allocation.
            if (maximumYExclusive <= minimumY
                || wordCount < 1
                || wordCount != expectedWords
                || wordCount > 32768) {
                throw new IllegalArgumentException(
                    "Invalid boundary mask for " + face
                );
            }
            long[] words = new long[wordCount];
            for (int index = 0; index < words.length; index++) {
                words[index] = payload.readLong();
            }
            result.put(face, new BoundaryOpeningMask(minimumY, maximumYExclusive, words));
        }
        return Map.copyOf(result);
    }

    /**
     * Gives each face an empty mask spanning Y 0 to 1, the smallest range readBoundaryOpenings
     * would accept, for records written before masks were stored.
     */
    private static Map<HorizontalFace, BoundaryOpeningMask> emptyLegacyBoundaryOpenings() {
        EnumMap<HorizontalFace, BoundaryOpeningMask> result = new EnumMap<>(HorizontalFace.class);
        for (HorizontalFace face : HorizontalFace.values()) {
            result.put(face, BoundaryOpeningMask.empty(0, 1));
        }
        return Map.copyOf(result);
    }

    /**
     * Splits at the first colon, so "minecraft:overworld" yields namespace "minecraft" and path
     * "overworld". A value with no colon, or with one at the start or end, is rejected here.
     */
    private static Identifier parseIdentifier(String value) {
        int separator = value.indexOf(':');
        if (separator <= 0 || separator == value.length() - 1) {
            throw new IllegalArgumentException(
                "Invalid identifier in subterranean profile: " + value
            );
        }
        return Identifier.fromNamespaceAndPath(
            value.substring(0, separator),
            value.substring(separator + 1)
        );
    }
}
