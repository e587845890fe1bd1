/*
 * Captures a chunk's requested heightmaps and its noise biomes into a read-only snapshot that
 * answers heightmap and biome queries. capture copies each heightmap into a 256-entry grid indexed
 * z*16+x and reads one biome per 4x4x4 quart cell. Distinct biomes are stored once in a palette in
 * first-seen order, and each cell holds a short index into it. The private constructor checks
 * every size and index and clones the arrays, so later changes to caller arrays do not reach the
 * snapshot. biome converts block coordinates to a cell and resolves it through the palette;
 * block-state queries throw UnsupportedOperationException.
 */
package dev.jalranor.wildtrack.internal.snapshot;

import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.observation.ObservationStage;
import dev.jalranor.wildtrack.api.observation.SnapshotCapability;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Immutable heightmap and quart-resolution biome snapshot. */
public final class ImmutableEnvironmentSnapshot implements ChunkObservationSnapshot {
    private static final Set<SnapshotCapability> CAPABILITIES = Set.of(
            SnapshotCapability.HEIGHTMAPS,
            SnapshotCapability.BIOMES
    );

    private final ResourceKey<Level> dimension;
    private final ChunkPos chunkPosition;
    private final ObservationStage stage;
    private final long revision;
    private final int minimumY;
    private final int maximumYExclusive;
    /**
     * Lowest Y in quart units (block Y shifted right by 2, flooring), so -64 gives -16; biome
     * subtracts it to turn a block Y into a layer number.
     */
    private final int minimumQuartY;
    private final Map<Heightmap.Types, int[]> heights;
    private final List<Holder<Biome>> biomePalette;
    /**
     * One entry per quart cell, laid out layer*16 + quartZ*4 + quartX, read as unsigned so indices
     * up to 65535 fit.
     */
    private final short[] biomeIndices;

    private ImmutableEnvironmentSnapshot(
            ResourceKey<Level> dimension,
            ChunkPos chunkPosition,
            ObservationStage stage,
            long revision,
            int minimumY,
            int maximumYExclusive,
            Map<Heightmap.Types, int[]> heights,
            List<Holder<Biome>> biomePalette,
            short[] biomeIndices
    ) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunkPosition = Objects.requireNonNull(chunkPosition, "chunkPosition");
        this.stage = Objects.requireNonNull(stage, "stage");
        this.revision = revision;
        this.minimumY = minimumY;
        this.maximumYExclusive = maximumYExclusive;
        this.minimumQuartY = QuartPos.fromBlock(minimumY);
        // The range must split into whole 4-block layers: -64 to 320 gives 384 blocks and 96
        // layers, while a 382-block range is rejected.
        if (minimumY >= maximumYExclusive || (maximumYExclusive - minimumY) % 4 != 0) {
            throw new IllegalArgumentException("Snapshot height range must be non-empty and quart-aligned");
        }
        EnumMap<Heightmap.Types, int[]> copiedHeights = new EnumMap<>(Heightmap.Types.class);
        heights.forEach((type, values) -> {
            // Each heightmap holds one value per column of the 16x16 chunk.
            if (values.length != 256) {
                throw new IllegalArgumentException("Heightmap arrays must contain exactly 256 values");
            }
            copiedHeights.put(Objects.requireNonNull(type, "heightmap type"), values.clone());
        });
        if (copiedHeights.isEmpty()) {
            throw new IllegalArgumentException("At least one heightmap type is required");
        }
        this.heights = Map.copyOf(copiedHeights);
        this.biomePalette = List.copyOf(biomePalette);
        // A palette larger than 65536 could not be addressed by an unsigned short index.
        if (this.biomePalette.isEmpty() || this.biomePalette.size() > 65_536) {
            throw new IllegalArgumentException("Biome palette size must be between 1 and 65536");
        }
        // 16 cells per layer, so 96 layers need 1536 indices.
        int expectedBiomeCells = ((maximumYExclusive - minimumY) / 4) * 16;
        if (biomeIndices.length != expectedBiomeCells) {
            throw new IllegalArgumentException("Unexpected biome volume size");
        }
        this.biomeIndices = biomeIndices.clone();
        for (short index : this.biomeIndices) {
            // Each index is read unsigned, as biome reads it, and must point inside the palette.
            if (Short.toUnsignedInt(index) >= this.biomePalette.size()) {
                throw new IllegalArgumentException("Biome palette index is out of bounds");
            }
        }
    }

    public static ImmutableEnvironmentSnapshot capture(
            ResourceKey<Level> dimension,
            ChunkAccess chunk,
            long revision,
            ObservationStage stage,
            Set<Heightmap.Types> requestedHeightmaps
    ) {
        Objects.requireNonNull(chunk, "chunk");
        // Rejected here as well, before any chunk reads.
        if (requestedHeightmaps.isEmpty()) {
            throw new IllegalArgumentException("At least one heightmap type is required");
        }

        EnumMap<Heightmap.Types, int[]> heights = new EnumMap<>(Heightmap.Types.class);
        for (Heightmap.Types type : requestedHeightmaps) {
            int[] grid = new int[256];
            for (int localZ = 0; localZ < 16; localZ++) {
                for (int localX = 0; localX < 16; localX++) {
                    grid[localZ * 16 + localX] = chunk.getHeight(type, localX, localZ);
                }
            }
            heights.put(type, grid);
        }

        int minimumQuartY = QuartPos.fromBlock(chunk.getMinY());
        // Integer division; a chunk height that is not a multiple of 4 is then rejected by the
        // constructor's alignment check.
        int quartLayers = chunk.getHeight() / 4;
        Map<Holder<Biome>, Integer> paletteLookup = new LinkedHashMap<>();
        List<Holder<Biome>> palette = new ArrayList<>();
        short[] indices = new short[quartLayers * 16];
        for (int layer = 0; layer < quartLayers; layer++) {
            int quartY = minimumQuartY + layer;
            for (int quartZ = 0; quartZ < 4; quartZ++) {
                for (int quartX = 0; quartX < 4; quartX++) {
                    Holder<Biome> biome = chunk.getNoiseBiome(quartX, quartY, quartZ);
                    // computeIfAbsent appends a biome to the palette only on its first sighting
                    // and returns its position, keeping palette and lookup in step; the 65537th
                    // distinct biome throws.
                    int paletteIndex = paletteLookup.computeIfAbsent(biome, ignored -> {
                        int next = palette.size();
                        if (next > 65_535) {
                            throw new IllegalStateException("Biome palette exceeds unsigned-short capacity");
                        }
                        palette.add(biome);
                        return next;
                    });
                    // The narrowing cast stores indices above 32767 as negative shorts; readers
                    // undo this with Short.toUnsignedInt.
                    indices[layer * 16 + quartZ * 4 + quartX] = (short) paletteIndex;
                }
            }
        }

        return new ImmutableEnvironmentSnapshot(
                dimension,
                chunk.getPos(),
                stage,
                revision,
                chunk.getMinY(),
                chunk.getMinY() + chunk.getHeight(),
                heights,
                palette,
                indices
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
        throw new UnsupportedOperationException("Snapshot does not contain " + SnapshotCapability.BLOCK_STATES);
    }

    @Override
    public Holder<Biome> biome(int localX, int y, int localZ) {
        validateLocalCoordinates(localX, y, localZ);
        // With minimum Y -64, block (5, -60, 9) falls in quart layer -15 - (-16) = 1 and cell 1*16
        // + (9>>2)*4 + (5>>2) = 16 + 8 + 1 = 25.
        int layer = QuartPos.fromBlock(y) - minimumQuartY;
        int cell = layer * 16 + (localZ >> 2) * 4 + (localX >> 2);
        return biomePalette.get(Short.toUnsignedInt(biomeIndices[cell]));
    }

    @Override
    public int height(Heightmap.Types type, int localX, int localZ) {
        // Rejects columns outside 0..15 before indexing, since x 16, z 0 would otherwise read the
        // cell of x 0, z 1.
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            throw new IndexOutOfBoundsException("Snapshot coordinate outside chunk: " + localX + "," + localZ);
        }
        int[] grid = heights.get(type);
        // Only types passed to capture are present.
        if (grid == null) {
            throw new IllegalStateException("Heightmap type was not captured: " + type);
        }
        return grid[localZ * 16 + localX];
    }

    @Override
    public boolean isUniformSection(int sectionY) {
        throw new UnsupportedOperationException("Snapshot does not contain " + SnapshotCapability.BLOCK_STATES);
    }
}
