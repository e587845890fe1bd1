/*
 * Describes a worldgen snapshot to capture: a dimension, the generation phase reached, one to 25
 * chunks, the heightmaps to read and the capabilities wanted. The compact constructor copies the
 * collections and checks them in order. It requires at least the NOISE phase and always requires
 * terrain and biomes. Surface and subterranean data need their own phases, and no chunk position
 * may repeat. The four-argument constructor and of fill in default capabilities from the phase.
 */
package dev.jalranor.wildtrack.api.worldgen;

import dev.jalranor.wildtrack.api.observation.ObservationStage;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public record WorldgenRequest(ResourceKey<Level> dimension, ObservationStage phase,
        List<? extends ChunkAccess> chunks, Set<Heightmap.Types> heightmaps,
        Set<WorldgenCapability> requestedCapabilities) {

    public static final int MAXIMUM_CHUNKS = 25;
    /**
     * Subterranean capture has a tighter cap, checked in addition to MAXIMUM_CHUNKS.
     */
    public static final int MAXIMUM_SUBTERRANEAN_CHUNKS = 9;

    public WorldgenRequest {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(phase, "phase");
        // The copies are unmodifiable and reject null elements, and every later check reads these
        // copies rather than the caller's collections.
        chunks = List.copyOf(chunks);
        heightmaps = Set.copyOf(heightmaps);
        requestedCapabilities = Set.copyOf(requestedCapabilities);

        if (!phase.satisfies(ObservationStage.NOISE)) {
            throw new IllegalArgumentException(
                    "Worldgen snapshot capture requires at least the NOISE phase");
        }
        if (chunks.isEmpty() || chunks.size() > MAXIMUM_CHUNKS) {
            throw new IllegalArgumentException("Worldgen request must contain between 1 and "
                    + MAXIMUM_CHUNKS + " chunks");
        }
        if (heightmaps.isEmpty()) {
            throw new IllegalArgumentException("Worldgen request requires at least one heightmap");
        }
        // Terrain and biomes are mandatory; a request with only SURFACE, for example, is refused
        // even at a late phase.
        if (!requestedCapabilities.containsAll(Set.of(
                WorldgenCapability.TERRAIN,
                WorldgenCapability.BIOMES))) {
            throw new IllegalArgumentException(
                    "Worldgen requests must include terrain and biome capabilities");
        }
        if (requestedCapabilities.contains(WorldgenCapability.SURFACE)
                && !phase.satisfies(ObservationStage.SURFACE)) {
            throw new IllegalArgumentException(
                    "Surface capture requires at least the SURFACE phase");
        }
        // For example, 12 chunks with SUBTERRANEAN pass the 25-chunk limit but fail the 9-chunk
        // limit below, even at the CARVERS phase.
        if (requestedCapabilities.contains(WorldgenCapability.SUBTERRANEAN)) {
            if (!phase.satisfies(ObservationStage.CARVERS)) {
                throw new IllegalArgumentException(
                        "Subterranean capture requires at least the CARVERS phase");
            }
            if (chunks.size() > MAXIMUM_SUBTERRANEAN_CHUNKS) {
                throw new IllegalArgumentException(
                        "Subterranean worldgen capture is limited to "
                                + MAXIMUM_SUBTERRANEAN_CHUNKS + " chunks");
            }
        }

        // A second chunk with the same ChunkPos makes add return false, so duplicates are rejected
        // even when the ChunkAccess objects differ.
        Set<ChunkPos> positions = new HashSet<>();
        for (ChunkAccess chunk : chunks) {
            Objects.requireNonNull(chunk, "chunk");
            if (!positions.add(chunk.getPos())) {
                throw new IllegalArgumentException(
                        "Worldgen request contains duplicate chunk " + chunk.getPos());
            }
        }
    }

    public WorldgenRequest(ResourceKey<Level> dimension, ObservationStage phase,
            List<? extends ChunkAccess> chunks, Set<Heightmap.Types> heightmaps) {
        // Capabilities are derived from the phase, so a request at the SURFACE phase or later also
        // captures SURFACE.
        this(dimension, phase, chunks, heightmaps, defaultCapabilities(phase));
    }

    /**
     * Builds a request for a single chunk and heightmap, using the phase-based default
     * capabilities.
     */
    public static WorldgenRequest of(ResourceKey<Level> dimension, ObservationStage phase,
            ChunkAccess chunk, Heightmap.Types heightmap) {
        return new WorldgenRequest(dimension, phase, List.of(chunk), Set.of(heightmap));
    }

    /**
     * The default sets always pass the constructor's checks: TERRAIN and BIOMES are always
     * present, and SURFACE is added only when the phase satisfies SURFACE.
     */
    private static Set<WorldgenCapability> defaultCapabilities(ObservationStage phase) {
        return phase.satisfies(ObservationStage.SURFACE)
                ? Set.of(
                        WorldgenCapability.TERRAIN,
                        WorldgenCapability.BIOMES,
                        WorldgenCapability.SURFACE)
                : Set.of(WorldgenCapability.TERRAIN, WorldgenCapability.BIOMES);
    }
}
