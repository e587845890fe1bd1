/*
 * Immutable aggregate of subterranean data over a set of chunks in one dimension. It holds the
 * per-chunk revisions, the chunks that were missing and the frontier faces that led to them,
 * summed counts and fractions, known void shapes and air bounds, and exact cross-chunk components
 * when topology is exact. The constructor copies every collection and checks that the chunk,
 * revision and frontier sets agree. The shorter constructor builds an inexact region with no
 * cross-chunk components.
 */
package dev.jalranor.wildtrack.api.subterranean;

import dev.jalranor.wildtrack.api.knowledge.Completeness;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record SubterraneanRegion(
    ResourceKey<Level> dimension,
    Set<ChunkPos> chunks,
    Map<ChunkPos, Long> revisions,
    Completeness completeness,
    Set<ChunkPos> missingChunks,
    Set<SubterraneanFrontier> frontier,
    boolean truncated,
    long analyzedUndergroundBlocks,
    long undergroundAirBlocks,
    long undergroundFluidBlocks,
    int largestKnownVoidBlocks,
    long localVoidComponents,
    long boundaryConnectedLocalComponents,
    long surfaceConnectedLocalComponents,
    long entranceCandidateColumns,
    double undergroundAirFraction,
    double undergroundFluidFraction,
    List<KnownVoidShape> knownVoidShapes,
    OptionalInt minimumAirY,
    OptionalInt maximumAirY,
    boolean exactComponentTopology,
    List<CrossChunkVoidComponent> crossChunkVoidComponents
) {
    public SubterraneanRegion {
        Objects.requireNonNull(dimension, "dimension");
        // Every collection is copied, which also refuses null elements and detaches the record
        // from the caller's collections.
        chunks = Set.copyOf(chunks);
        revisions = Map.copyOf(revisions);
        Objects.requireNonNull(completeness, "completeness");
        missingChunks = Set.copyOf(missingChunks);
        frontier = Set.copyOf(frontier);
        knownVoidShapes = List.copyOf(knownVoidShapes);
        crossChunkVoidComponents = List.copyOf(crossChunkVoidComponents);
        minimumAirY = Objects.requireNonNull(minimumAirY, "minimumAirY");
        maximumAirY = Objects.requireNonNull(maximumAirY, "maximumAirY");
        // A region needs at least one chunk, and the revision map must cover exactly those chunks,
        // neither more nor fewer.
        if (chunks.isEmpty() || !revisions.keySet().equals(chunks)) {
            throw new IllegalArgumentException("Every subterranean region chunk requires a revision");
        }
        // The missing chunks must equal the set of chunks the frontier points at. Several frontier
        // entries may name the same missing chunk from different source chunks, and the set
        // comparison collapses them.
        if (!missingChunks.equals(frontier.stream()
            .map(SubterraneanFrontier::missingChunk)
            .collect(Collectors.toUnmodifiableSet()))) {
            throw new IllegalArgumentException("Subterranean frontier must describe every missing chunk");
        }
        // Counts are longs so that sums across up to hundreds of chunks fit. They must be
        // non-negative.
        if (analyzedUndergroundBlocks < 0
            || undergroundAirBlocks < 0
            || undergroundFluidBlocks < 0
            || largestKnownVoidBlocks < 0
            || localVoidComponents < 0
            || boundaryConnectedLocalComponents < 0
            || surfaceConnectedLocalComponents < 0
            || entranceCandidateColumns < 0) {
            throw new IllegalArgumentException("Subterranean region measurements cannot be negative");
        }
        // Boundary-connected and surface-connected components are each subsets of all local
        // components.
        if (boundaryConnectedLocalComponents > localVoidComponents
            || surfaceConnectedLocalComponents > localVoidComponents) {
            throw new IllegalArgumentException("Subterranean region component counts are inconsistent");
        }
        // Both fractions must be finite and within zero to one, using the same check as the
        // per-chunk profile.
        validateFraction(undergroundAirFraction, "underground air fraction");
        validateFraction(undergroundFluidFraction, "underground fluid fraction");
        // Each known void shape must lie in one of the region's chunks.
        for (KnownVoidShape voidShape : knownVoidShapes) {
            if (!chunks.contains(voidShape.chunk())) {
                throw new IllegalArgumentException("Known void shapes must belong to a region chunk");
            }
        }
        // The air bounds must both be present or both be absent.
        if (minimumAirY.isPresent() != maximumAirY.isPresent()) {
            throw new IllegalArgumentException("Subterranean region air bounds must be present together");
        }
        // Cross-chunk components may only be supplied when exactComponentTopology is true. An
        // inexact region must pass an empty list.
        if (!exactComponentTopology && !crossChunkVoidComponents.isEmpty()) {
            throw new IllegalArgumentException("Inexact topology cannot expose exact components");
        }
    }

    /**
     * Builds an inexact region by passing false and an empty component list to the canonical
     * constructor.
     */
    public SubterraneanRegion(
        ResourceKey<Level> dimension,
        Set<ChunkPos> chunks,
        Map<ChunkPos, Long> revisions,
        Completeness completeness,
        Set<ChunkPos> missingChunks,
        Set<SubterraneanFrontier> frontier,
        boolean truncated,
        long analyzedUndergroundBlocks,
        long undergroundAirBlocks,
        long undergroundFluidBlocks,
        int largestKnownVoidBlocks,
        long localVoidComponents,
        long boundaryConnectedLocalComponents,
        long surfaceConnectedLocalComponents,
        long entranceCandidateColumns,
        double undergroundAirFraction,
        double undergroundFluidFraction,
        List<KnownVoidShape> knownVoidShapes,
        OptionalInt minimumAirY,
        OptionalInt maximumAirY
    ) {
        this(
            dimension,
            chunks,
            revisions,
            completeness,
            missingChunks,
            frontier,
            truncated,
            analyzedUndergroundBlocks,
            undergroundAirBlocks,
            undergroundFluidBlocks,
            largestKnownVoidBlocks,
            localVoidComponents,
            boundaryConnectedLocalComponents,
            surfaceConnectedLocalComponents,
            entranceCandidateColumns,
            undergroundAirFraction,
            undergroundFluidFraction,
            knownVoidShapes,
            minimumAirY,
            maximumAirY,
            false,
            List.of()
        );
    }

    /**
     * Double.isFinite refuses NaN, which the range comparisons alone would let through.
     */
    private static void validateFraction(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(name + " must be finite and between zero and one");
        }
    }
}
