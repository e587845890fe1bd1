/*
 * Copies selected heightmaps of a chunk into a read-only snapshot whose only supported query is
 * column height. capture reads each requested type from a live chunk into a 256-entry grid laid
 * out by index. fromArrays builds the same snapshot from prepared arrays for code in this package.
 * Both go through the private constructor, which checks the height range, the number of types and
 * each grid's length, then clones every grid. Block-state, biome and section queries throw the
 * UnsupportedOperationException built by unsupported.
 */
package dev.jalranor.wildtrack.internal.snapshot;

import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.observation.ObservationStage;
import dev.jalranor.wildtrack.api.observation.SnapshotCapability;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Immutable snapshot holding copied heightmap arrays of a chunk. */
public final class ImmutableHeightmapSnapshot implements ChunkObservationSnapshot {
    private static final Set<SnapshotCapability> CAPABILITIES = Set.of(SnapshotCapability.HEIGHTMAPS);

    private final ResourceKey<Level> dimension;
    private final ChunkPos chunkPosition;
    private final ObservationStage stage;
    private final long revision;
    private final int minimumY;
    private final int maximumYExclusive;
    private final Map<Heightmap.Types, int[]> heights;

    private ImmutableHeightmapSnapshot(
            ResourceKey<Level> dimension,
            ChunkPos chunkPosition,
            ObservationStage stage,
            long revision,
            int minimumY,
            int maximumYExclusive,
            Map<Heightmap.Types, int[]> heights
    ) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunkPosition = Objects.requireNonNull(chunkPosition, "chunkPosition");
        this.stage = Objects.requireNonNull(stage, "stage");
        this.revision = revision;
        this.minimumY = minimumY;
        this.maximumYExclusive = maximumYExclusive;
        // Unlike ImmutableEnvironmentSnapshot, the range need not be a multiple of 4, since
        // nothing here is stored per quart layer.
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("Snapshot height range must be non-empty");
        }
        // Checked before copying, so an empty map never reaches the loop.
        if (heights.isEmpty()) {
            throw new IllegalArgumentException("At least one heightmap type is required");
        }
        EnumMap<Heightmap.Types, int[]> copied = new EnumMap<>(Heightmap.Types.class);
        heights.forEach((type, values) -> {
            Objects.requireNonNull(type, "heightmap type");
            // One value per column of the 16x16 chunk; any other length is rejected.
            if (values.length != 256) {
                throw new IllegalArgumentException("Heightmap arrays must contain exactly 256 values");
            }
            // Cloned so later writes to the caller's arrays do not show up in the snapshot.
            copied.put(type, values.clone());
        });
        // Map.copyOf gives an unmodifiable map; the arrays inside stay private, and height returns
        // only single values from them.
        this.heights = Map.copyOf(copied);
    }

    public static ImmutableHeightmapSnapshot capture(
            ResourceKey<Level> dimension,
            ChunkAccess chunk,
            long revision,
            ObservationStage stage,
            Set<Heightmap.Types> requestedTypes
    ) {
        Objects.requireNonNull(chunk, "chunk");
        if (requestedTypes.isEmpty()) {
            throw new IllegalArgumentException("At least one heightmap type is required");
        }
        EnumMap<Heightmap.Types, int[]> values = new EnumMap<>(Heightmap.Types.class);
        for (Heightmap.Types type : requestedTypes) {
            int[] grid = new int[256];
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    grid[index(localX, localZ)] = chunk.getHeight(type, localX, localZ);
                }
            }
            values.put(type, grid);
        }
        // The exclusive top is the chunk's minimum Y plus its height in blocks: -64 + 384 = 320.
        return new ImmutableHeightmapSnapshot(
                dimension,
                chunk.getPos(),
                stage,
                revision,
                chunk.getMinY(),
                chunk.getMinY() + chunk.getHeight(),
                values
        );
    }

    /**
     * Same checks and copying as capture, but the caller supplies the arrays, so each must already
     * follow the index layout.
     */
    static ImmutableHeightmapSnapshot fromArrays(
            ResourceKey<Level> dimension,
            ChunkPos chunkPosition,
            ObservationStage stage,
            long revision,
            int minimumY,
            int maximumYExclusive,
            Map<Heightmap.Types, int[]> heights
    ) {
        return new ImmutableHeightmapSnapshot(
                dimension,
                chunkPosition,
                stage,
                revision,
                minimumY,
                maximumYExclusive,
                heights
        );
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public ChunkPos chunkPosition() {
        return chunkPosition;
    }

    @Override
    public ObservationStage stage() {
        return stage;
    }

    @Override
    public Set<SnapshotCapability> capabilities() {
        return CAPABILITIES;
    }

    @Override
    public long revision() {
        return revision;
    }

    @Override
    public int minimumY() {
        return minimumY;
    }

    @Override
    public int maximumYExclusive() {
        return maximumYExclusive;
    }

    @Override
    public BlockState blockState(int localX, int y, int localZ) {
        throw unsupported(SnapshotCapability.BLOCK_STATES);
    }

    @Override
    public Holder<Biome> biome(int localX, int y, int localZ) {
        throw unsupported(SnapshotCapability.BIOMES);
    }

    @Override
    public int height(Heightmap.Types type, int localX, int localZ) {
        // Bounds are checked before indexing because an out-of-range column could alias a valid
        // cell: x 16, z 0 gives index 16, the cell of x 0, z 1.
        validateHorizontal(localX, localZ);
        int[] grid = heights.get(type);
        // Only types captured or passed to fromArrays are present.
        if (grid == null) {
            throw new IllegalStateException("Heightmap type was not captured: " + type);
        }
        return grid[index(localX, localZ)];
    }

    @Override
    public boolean isUniformSection(int sectionY) {
        throw unsupported(SnapshotCapability.BLOCK_STATES);
    }

    private static void validateHorizontal(int localX, int localZ) {
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            throw new IndexOutOfBoundsException("Snapshot coordinate outside chunk: " + localX + "," + localZ);
        }
    }

    private static int index(int localX, int localZ) {
        // Z-major layout: column (3, 2) sits at 2*16 + 3 = 35.
        return localZ * 16 + localX;
    }

    private static UnsupportedOperationException unsupported(SnapshotCapability capability) {
        // Returns the exception rather than throwing it, so callers write throw unsupported(...)
        // and each override ends in a throw.
        return new UnsupportedOperationException("Snapshot does not contain " + capability);
    }
}
