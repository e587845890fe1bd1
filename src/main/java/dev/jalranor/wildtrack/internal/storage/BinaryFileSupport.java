package dev.jalranor.wildtrack.internal.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;

/** Shared helpers of the append-only binary stores. */
final class BinaryFileSupport {
    private BinaryFileSupport() {
    }

    /** CRC32 of the payload, as the entry headers store it. */
    static int checksum(byte[] payload) {
        var crc = new CRC32();
        crc.update(payload);
        return (int) crc.getValue();
    }

    /** Writes at the channel's position until the buffer is empty. */
    static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    /**
     * Reads exactly length bytes at position and returns them ready to read. The file ending first
     * throws an IOException with the given message.
     */
    static ByteBuffer read(FileChannel channel, long position, int length, String endOfFileMessage)
            throws IOException {
        var buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException(endOfFileMessage);
            }
        }
        return buffer.flip();
    }
}
