/*
 * Presents a set of chunk observation snapshots from one dimension as a height field for one
 * heightmap type. The constructor checks each snapshot's dimension and heightmap capability,
 * rejects two snapshots for the same chunk, and indexes them by packed chunk position. Lookups
 * turn block coordinates into a chunk key and local offsets, then read the height from that
 * chunk's snapshot.
 */
package dev.jalranor.wildtrack.internal.terrain;

import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.observation.SnapshotCapability;
import dev.jalranor.wildtrack.api.terrain.HeightField;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SnapshotHeightField implements HeightField {
    private final ResourceKey<Level> dimension;
    private final Heightmap.Types type;
    private final Map<Long, ChunkObservationSnapshot> snapshots;

    public SnapshotHeightField(ResourceKey<Level> dimension, Heightmap.Types type,
                               Collection<? extends ChunkObservationSnapshot> snapshots) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.type = Objects.requireNonNull(type, "type");
        Map<Long, ChunkObservationSnapshot> indexed = new HashMap<>();
        for (ChunkObservationSnapshot snapshot : snapshots) {
            // Any snapshot from another dimension, or without heightmaps, or repeating a chunk,
            // fails the whole construction with IllegalArgumentException. No partial field is
            // built.
            if (!dimension.equals(snapshot.dimension())) {
                throw new IllegalArgumentException("All snapshots must belong to the requested dimension");
            }
            if (!snapshot.capabilities().contains(SnapshotCapability.HEIGHTMAPS)) {
                throw new IllegalArgumentException("Snapshot does not contain heightmaps");
            }
            if (indexed.put(snapshot.chunkPosition().pack(), snapshot) != null) {
                throw new IllegalArgumentException("Duplicate snapshot for chunk " + snapshot.chunkPosition());
            }
        }
        // An immutable copy, so the field cannot be changed after construction.
        this.snapshots = Map.copyOf(indexed);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Heightmap.Types heightmapType() {
        return type;
    }

    @Override
    public boolean contains(int blockX, int blockZ) {
        return snapshots.containsKey(ChunkPos.pack(
                Math.floorDiv(blockX, 16),
                Math.floorDiv(blockZ, 16)));
    }

    @Override
    public int height(int blockX, int blockZ) {
        int chunkX = Math.floorDiv(blockX, 16);
        int chunkZ = Math.floorDiv(blockZ, 16);
        ChunkObservationSnapshot snapshot = snapshots.get(ChunkPos.pack(chunkX, chunkZ));
        // An unknown chunk raises IllegalStateException. DefaultTerrainService turns that
        // exception into an unsupported-heightmap result.
        if (snapshot == null) throw new IllegalStateException("Height is not known at " + blockX + "," + blockZ);
        // floorMod keeps local offsets in 0..15 for negative blocks as well. For example, block
        // -17 gives local 15.
        return snapshot.height(type,
                Math.floorMod(blockX, 16),
                Math.floorMod(blockZ, 16));
    }
}
