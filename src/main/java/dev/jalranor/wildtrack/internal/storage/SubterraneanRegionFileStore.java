/*
 * Keeps one AppendLog per region file, made on first use and cached. A load replays the chunk's
 * region file in order and keeps the last record that decodes and whose dimension and chunk match.
 * An append encodes the profile onto the end, so the next load sees it as newest. Both methods
 * lock the store, which guards the plain HashMap.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Stores encoded profiles in one append-only file per dimension and 32x32-chunk region. The newest
 * profile of a chunk is the last valid one in its region file.
 */
final class SubterraneanRegionFileStore {
    private static final int FILE_MAGIC = 0x5754_5352; // WTSR
    private static final int ENTRY_MAGIC = 0x5754_5331; // WTS1
    private static final int MAXIMUM_PAYLOAD_BYTES = 512 * 1024;

    private final Path root;
    private final Map<Path, AppendLog> regions = new HashMap<>();

    SubterraneanRegionFileStore(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    synchronized Optional<SubterraneanProfile> loadLatest(ResourceKey<Level> dimension, ChunkPos chunk)
            throws IOException {
        SubterraneanProfile latest = null;
        for (byte[] encoded : region(dimension, chunk).readAll()) {
            try {
                var profile = SubterraneanProfileBinaryCodec.decode(encoded,
                        id -> ResourceKey.create(Registries.DIMENSION, id));
                // A region file holds records of up to 32x32 chunks, so records of neighbouring
                // chunks in the same file are skipped here.
                if (profile.dimension().equals(dimension) && profile.chunkPosition().equals(chunk)) {
                    latest = profile;
                }
            } catch (IllegalArgumentException damaged) {
                // A damaged record is skipped; an older one of the chunk may still stand.
            }
        }
        // Empty when no record of this chunk decodes.
        return Optional.ofNullable(latest);
    }

    synchronized void append(SubterraneanProfile profile) throws IOException {
        region(profile.dimension(), profile.chunkPosition()).append(SubterraneanProfileBinaryCodec.encode(profile));
    }

    private AppendLog region(ResourceKey<Level> dimension, ChunkPos chunk) {
        var id = dimension.identifier();
        var path = root.resolve(id.getNamespace()).resolve(id.getPath())
                .resolve("r." + (chunk.x() >> 5) + "." + (chunk.z() >> 5) + ".wts");
        return regions.computeIfAbsent(path, file -> new AppendLog(file, FILE_MAGIC, ENTRY_MAGIC, MAXIMUM_PAYLOAD_BYTES));
    }
}
