/*
 * Keeps POI mutations in one append-only file under the given root. The file starts with a 6-byte
 * header (magic and version), followed by entries. Each entry has a 12-byte header of magic,
 * payload length and checksum, then a PoiRecordBinaryCodec payload. upsert and delete each append
 * one entry. loadAll replays the entries into a map keyed by stable ID and returns the POIs that
 * survive.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.internal.location.VanillaPoiProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Append-only file store for POI upserts and deletions. {@link #loadAll()}
 * materialises the current stable-ID map by replaying valid entries in order.
 * A truncated final entry is ignored and repaired by the next append.
 */
public final class PoiRecordFileStore {
    private static final int FILE_MAGIC = 0x5754_5046; // WTPF
    private static final short FILE_VERSION = 1;
    private static final int FILE_HEADER_BYTES = 6;
    private static final int ENTRY_MAGIC = 0x5754_5031; // WTP1
    private static final int ENTRY_HEADER_BYTES = 12;
    /**
     * This is 131072 bytes. append and scan use the same cap, so anything appended can be read
     * back.
     */
    private static final int MAXIMUM_PAYLOAD_BYTES = 128 * 1024;

    private final Path path;
    /**
     * The repair scan in initialize runs at most once per store object, not on every append.
     */
    private boolean initialized;

    public PoiRecordFileStore(Path root) {
        path = root.toAbsolutePath().normalize().resolve("pois.wtp");
    }

    public synchronized void upsert(VanillaPoiProvider.StoredPoi poi) throws IOException {
        append(PoiRecordBinaryCodec.encodeUpsert(poi));
    }

    public synchronized void delete(LocationId id) throws IOException {
        append(PoiRecordBinaryCodec.encodeDelete(id));
    }

    public synchronized List<VanillaPoiProvider.StoredPoi> loadAll() throws IOException {
        if (!Files.exists(path)) {
            return List.of();
        }
        try (var channel = FileChannel.open(path, StandardOpenOption.READ)) {
            validateHeader(channel);
            // Values come back in map order: the order in which each surviving ID was first put,
            // or re-put after a deletion.
            return scan(channel).current().values().stream().toList();
        }
    }

    private void append(byte[] payload) throws IOException {
        if (payload.length > MAXIMUM_PAYLOAD_BYTES) {
            throw new IOException("POI record exceeds size limit");
        }
        Files.createDirectories(path.getParent());
        try (var channel = FileChannel.open(path, StandardOpenOption.CREATE,
                     StandardOpenOption.READ, StandardOpenOption.WRITE);
             var ignored = channel.lock()) {
            initialize(channel);
            channel.position(channel.size());
            var header = ByteBuffer.allocate(ENTRY_HEADER_BYTES)
                    .putInt(ENTRY_MAGIC)
                    .putInt(payload.length)
                    .putInt(BinaryFileSupport.checksum(payload))
                    .flip();
            BinaryFileSupport.writeFully(channel, header);
            BinaryFileSupport.writeFully(channel, ByteBuffer.wrap(payload));
            // Forces the file content, though not its metadata, to storage before the append
            // returns.
            channel.force(false);
        }
    }

    private void initialize(FileChannel channel) throws IOException {
        if (channel.size() == 0L) {
            var header = ByteBuffer.allocate(FILE_HEADER_BYTES)
                    .putInt(FILE_MAGIC)
                    .putShort(FILE_VERSION)
                    .flip();
            BinaryFileSupport.writeFully(channel, header);
            initialized = true;
        } else if (!initialized) {
            validateHeader(channel);
            var scan = scan(channel);
            // Example: a 58-byte valid prefix followed by 20 bytes of an entry whose header
            // declares 40 payload bytes gives validEnd 58. The file is cut from 78 bytes back to
            // 58, so the next entry starts on a boundary.
            if (scan.validEnd() < channel.size()) {
                channel.truncate(scan.validEnd());
            }
            initialized = true;
        }
    }

    private static void validateHeader(FileChannel channel) throws IOException {
        if (channel.size() < FILE_HEADER_BYTES) {
            throw new IOException("Truncated POI store header");
        }
        var header = BinaryFileSupport.read(channel, 0L, FILE_HEADER_BYTES,
                "Unexpected end of POI store");
        if (header.getInt() != FILE_MAGIC) {
            throw new IOException("Unknown POI store magic");
        }
        var version = header.getShort();
        if (version != FILE_VERSION) {
            throw new IOException("Unsupported POI store version: " + version);
        }
    }

    private static Scan scan(FileChannel channel) throws IOException {
        var position = (long) FILE_HEADER_BYTES;
        var fileSize = channel.size();
        var records = new LinkedHashMap<LocationId, VanillaPoiProvider.StoredPoi>();
        // Fewer than 12 remaining bytes cannot hold an entry header, so they are left as an
        // incomplete tail.
        while (fileSize - position >= ENTRY_HEADER_BYTES) {
            var header = BinaryFileSupport.read(channel, position, ENTRY_HEADER_BYTES,
                    "Unexpected end of POI store");
            if (header.getInt() != ENTRY_MAGIC) {
                // A bad magic or length aborts the whole load rather than skipping the entry,
                // because the next entry boundary can no longer be located.
                throw new IOException("Corrupt POI entry at " + position);
            }
            var payloadLength = header.getInt();
            var expectedChecksum = header.getInt();
            if (payloadLength < 1 || payloadLength > MAXIMUM_PAYLOAD_BYTES) {
                throw new IOException("Invalid POI entry size");
            }
            var entryEnd = position + ENTRY_HEADER_BYTES + (long) payloadLength;
            // An entry that runs past the end counts as an unfinished final write. Scanning stops
            // and position stays at that entry's start, which becomes validEnd.
            if (entryEnd > fileSize) {
                break;
            }
            var payload = new byte[payloadLength];
            BinaryFileSupport.read(channel, position + ENTRY_HEADER_BYTES,
                    payloadLength, "Unexpected end of POI store").get(payload);
            // A checksum mismatch skips only this entry, because its length still locates the next
            // one. A payload that passes the checksum but fails to decode aborts the scan.
            if (BinaryFileSupport.checksum(payload) == expectedChecksum) {
                var mutation = PoiRecordBinaryCodec.decode(payload);
                if (mutation.deletion()) {
                    records.remove(mutation.id());
                } else {
                    records.put(mutation.id(), mutation.poi());
                }
            }
            position = entryEnd;
        }
        return new Scan(records, position);
    }

    private record Scan(LinkedHashMap<LocationId, VanillaPoiProvider.StoredPoi> current, long validEnd) {
    }
}
