/*
 * Keeps an append-only log of structure starts in one file under the given root. The file is a
 * six-byte header followed by entries, each a twelve-byte header (magic, payload length, checksum)
 * plus a payload from StructureStartBinaryCodec. append writes under a file lock. On the first
 * append per instance to a non-empty file, it validates the header and cuts off an incomplete tail
 * found by scan. loadAll reads through the same scan and keeps only the last valid entry for each
 * dimension, structure and chunk.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.internal.location.VanillaStructureProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;

public final class StructureStartFileStore {
    private static final int FILE_MAGIC = 0x57545346;
    private static final short FILE_VERSION = 1;
    private static final int FILE_HEADER_BYTES = 6;
    private static final int ENTRY_MAGIC = 0x57545331;
    private static final int ENTRY_HEADER_BYTES = 12;
    private static final int MAXIMUM_PAYLOAD_BYTES = 2 * 1024 * 1024;
    private final Path path;
    /**
     * Set once this instance has created or validated and repaired the file, so the full scan in
     * initialize runs at most once per instance.
     */
    private boolean initialized;

    public StructureStartFileStore(Path root) {
        this.path = root.toAbsolutePath().normalize().resolve("structures.wts");
    }

    public synchronized void append(VanillaStructureProvider.StoredStart start) throws IOException {
        byte[] payload = StructureStartBinaryCodec.encode(start);
        // Matches the limit scan enforces on read, where a larger entry throws and makes the file
        // unreadable.
        if (payload.length > MAXIMUM_PAYLOAD_BYTES) throw new IOException("Structure record exceeds size limit");
        Files.createDirectories(path.getParent());
        // The lock is held across initialize and the write so another process appending to the
        // same file cannot interleave bytes; resources close in reverse order, releasing the lock
        // before the channel.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
             FileLock ignored = channel.lock()) {
            initialize(channel);
            channel.position(channel.size());
            ByteBuffer header = ByteBuffer.allocate(ENTRY_HEADER_BYTES);
            header.putInt(ENTRY_MAGIC).putInt(payload.length).putInt(BinaryFileSupport.checksum(payload)).flip();
            BinaryFileSupport.writeFully(channel, header);
            BinaryFileSupport.writeFully(channel, ByteBuffer.wrap(payload));
            // Pushes the entry to storage before the lock is released; false skips flushing file
            // metadata.
            channel.force(false);
        }
    }

    /**
     * Returns an empty list when the file does not exist yet, and reads without taking the file
     * lock.
     */
    public synchronized List<VanillaStructureProvider.StoredStart> loadAll() throws IOException {
        if (!Files.exists(path)) return List.of();
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            validateHeader(channel);
            return List.copyOf(scan(channel).latest().values());
        }
    }

    private void initialize(FileChannel channel) throws IOException {
        if (channel.size() == 0L) {
            ByteBuffer header = ByteBuffer.allocate(FILE_HEADER_BYTES);
            header.putInt(FILE_MAGIC).putShort(FILE_VERSION).flip();
            BinaryFileSupport.writeFully(channel, header);
            initialized = true;
        } else if (!initialized) {
            validateHeader(channel);
            Scan scan = scan(channel);
            // Example: a 123-byte file holding the header, one 112-byte entry and 5 stray bytes
            // ends its scan at 118, so it is truncated to 118 before the new entry is written.
            if (scan.validEnd() < channel.size()) channel.truncate(scan.validEnd());
            initialized = true;
        }
    }

    private static void validateHeader(FileChannel channel) throws IOException {
        if (channel.size() < FILE_HEADER_BYTES) throw new IOException("Truncated structure store header");
        ByteBuffer header = BinaryFileSupport.read(channel, 0L, FILE_HEADER_BYTES, "Unexpected end of structure store");
        if (header.getInt() != FILE_MAGIC) throw new IOException("Unknown structure store magic");
        short version = header.getShort();
        if (version != FILE_VERSION) throw new IOException("Unsupported structure store version: " + version);
    }

    private static Scan scan(FileChannel channel) throws IOException {
        long position = FILE_HEADER_BYTES;
        long fileSize = channel.size();
        LinkedHashMap<Key, VanillaStructureProvider.StoredStart> latest = new LinkedHashMap<>();
        // The loop stops when fewer than twelve bytes remain, leaving a trailing header fragment
        // outside validEnd.
        while (fileSize - position >= ENTRY_HEADER_BYTES) {
            ByteBuffer header = BinaryFileSupport.read(channel, position, ENTRY_HEADER_BYTES, "Unexpected end of structure store");
            // A wrong magic aborts with an exception, unlike a short tail, which only ends the
            // scan.
            if (header.getInt() != ENTRY_MAGIC) throw new IOException("Corrupt structure entry at " + position);
            int payloadLength = header.getInt();
            int expectedChecksum = header.getInt();
            if (payloadLength < 1 || payloadLength > MAXIMUM_PAYLOAD_BYTES) throw new IOException("Invalid structure entry size");
            long entryEnd = position + ENTRY_HEADER_BYTES + payloadLength;
            // A payload running past the end of the file is a partial write; stopping at its start
            // lets initialize truncate it.
            if (entryEnd > fileSize) break;
            byte[] payload = new byte[payloadLength];
            BinaryFileSupport.read(channel, position + ENTRY_HEADER_BYTES, payloadLength, "Unexpected end of structure store").get(payload);
            // A checksum mismatch skips the entry but still advances past it, so it stays inside
            // validEnd.
            if (BinaryFileSupport.checksum(payload) == expectedChecksum) {
                VanillaStructureProvider.StoredStart start = StructureStartBinaryCodec.decode(payload);
                // A later entry with the same key replaces the value while keeping the key's
                // original map position.
                latest.put(new Key(start.dimension().toString(), start.structure().toString(), start.startChunk().pack()), start);
            }
            position = entryEnd;
        }
        return new Scan(latest, position);
    }

    private record Scan(LinkedHashMap<Key, VanillaStructureProvider.StoredStart> latest, long validEnd) {}
    private record Key(String dimension, String structure, long chunk) {}
}
