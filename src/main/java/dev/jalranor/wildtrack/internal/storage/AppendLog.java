/*
 * Writes and reads the checksummed entry log that each storage service here uses. append locks the
 * file and writes the file header into an empty file. On this instance's first append to an
 * existing file, it scans the file and cuts off a partly written tail before adding the new entry.
 * readAll runs the same scan without changing the file. scan throws rather than skips when the
 * file header or an entry's magic does not match.
 */
package dev.jalranor.wildtrack.internal.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * One append-only file laid out as the POI and structure stores lay theirs out: a 6-byte header
 * (magic, version), then entries of a 12-byte header (magic, payload length, checksum) and the
 * payload. A truncated final entry is ignored and repaired by the next append; an entry whose
 * checksum fails is skipped.
 */
final class AppendLog {
    private static final short FILE_VERSION = 1;
    private static final int FILE_HEADER_BYTES = 6;
    private static final int ENTRY_HEADER_BYTES = 12;

    private final Path path;
    private final int fileMagic;
    private final int entryMagic;
    private final int maximumPayloadBytes;
    /**
     * Set by the first append, so only that append pays for a full scan of the file.
     */
    private boolean initialized;

    AppendLog(Path path, int fileMagic, int entryMagic, int maximumPayloadBytes) {
        this.path = path;
        this.fileMagic = fileMagic;
        this.entryMagic = entryMagic;
        this.maximumPayloadBytes = maximumPayloadBytes;
    }

    synchronized void append(byte[] payload) throws IOException {
        if (payload.length > maximumPayloadBytes) {
            throw new IOException("Record exceeds size limit in " + path.getFileName());
        }
        Files.createDirectories(path.getParent());
        // READ is needed because the tail scan reads through this same channel. The lock is
        // released before the channel closes, which happens after force has run.
        try (var channel = FileChannel.open(path, StandardOpenOption.CREATE,
                     StandardOpenOption.READ, StandardOpenOption.WRITE);
             var ignored = channel.lock()) {
            if (channel.size() == 0L) {
                var header = ByteBuffer.allocate(FILE_HEADER_BYTES).putInt(fileMagic).putShort(FILE_VERSION).flip();
                BinaryFileSupport.writeFully(channel, header);
            } else if (!initialized) {
                // validEnd is the offset just past the last whole entry. Example: a 6-byte header,
                // one 52-byte entry and 7 stray bytes give a size of 65 and a validEnd of 58. The
                // stray bytes are cut, so the new entry starts on an entry boundary.
                long validEnd = scan(channel, new ArrayList<>());
                if (validEnd < channel.size()) {
                    channel.truncate(validEnd);
                }
            }
            initialized = true;
            // The channel is not opened in APPEND mode, so the position has to be moved to the end
            // by hand.
            channel.position(channel.size());
            var header = ByteBuffer.allocate(ENTRY_HEADER_BYTES)
                    .putInt(entryMagic)
                    .putInt(payload.length)
                    .putInt(BinaryFileSupport.checksum(payload))
                    .flip();
            BinaryFileSupport.writeFully(channel, header);
            BinaryFileSupport.writeFully(channel, ByteBuffer.wrap(payload));
            // Flushes the file content, though not its metadata, to the device while the lock is
            // still held.
            channel.force(false);
        }
    }

    /** The payloads of every whole entry whose checksum holds, oldest first. */
    synchronized List<byte[]> readAll() throws IOException {
        var payloads = new ArrayList<byte[]>();
        if (Files.exists(path)) {
            try (var channel = FileChannel.open(path, StandardOpenOption.READ)) {
                scan(channel, payloads);
            }
        }
        return payloads;
    }

    private long scan(FileChannel channel, List<byte[]> payloads) throws IOException {
        var end = "Unexpected end of " + path.getFileName();
        if (channel.size() < FILE_HEADER_BYTES) {
            throw new IOException("Truncated header of " + path.getFileName());
        }
        var fileHeader = BinaryFileSupport.read(channel, 0L, FILE_HEADER_BYTES, end);
        if (fileHeader.getInt() != fileMagic) {
            throw new IOException("Unknown magic of " + path.getFileName());
        }
        var version = fileHeader.getShort();
        if (version != FILE_VERSION) {
            throw new IOException("Unsupported version of " + path.getFileName() + ": " + version);
        }
        var position = (long) FILE_HEADER_BYTES;
        var fileSize = channel.size();
        // Fewer than 12 bytes left means a torn entry header. That ends the loop and leaves
        // position at the start of that entry.
        while (fileSize - position >= ENTRY_HEADER_BYTES) {
            var header = BinaryFileSupport.read(channel, position, ENTRY_HEADER_BYTES, end);
            if (header.getInt() != entryMagic) {
                throw new IOException("Corrupt entry at " + position + " of " + path.getFileName());
            }
            var payloadLength = header.getInt();
            var expectedChecksum = header.getInt();
            if (payloadLength < 1 || payloadLength > maximumPayloadBytes) {
                throw new IOException("Invalid entry size in " + path.getFileName());
            }
            var entryEnd = position + ENTRY_HEADER_BYTES + (long) payloadLength;
            // A payload cut short also stops the scan at the entry's own header, so the truncation
            // in append removes that header too.
            if (entryEnd > fileSize) {
                break;
            }
            var payload = new byte[payloadLength];
            BinaryFileSupport.read(channel, position + ENTRY_HEADER_BYTES, payloadLength, end).get(payload);
            // A failing checksum skips only this payload. Position still moves on by the stored
            // length, so the entries after it are still read.
            if (BinaryFileSupport.checksum(payload) == expectedChecksum) {
                payloads.add(payload);
            }
            position = entryEnd;
        }
        return position;
    }
}
