/*
 * Immutable analysis result for the underground space of one chunk at one revision: block counts,
 * void component counts, the largest void, entrance columns, per-face opening masks and optional
 * per-component boundary detail. The canonical constructor copies the collections and cross-checks
 * the counts against each other, so a profile that exists is internally consistent. The two
 * shorter constructors fill the optional parts with empty values and go through the same checks.
 * The derived methods compute shares and candidate flags from the stored counts.
 */
package dev.jalranor.wildtrack.api.subterranean;

import dev.jalranor.wildtrack.api.knowledge.Completeness;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record SubterraneanProfile(
    ResourceKey<Level> dimension,
    ChunkPos chunkPosition,
    long revision,
    ContentFingerprint contentFingerprint,
    Completeness completeness,
    int analyzedUndergroundBlocks,
    int undergroundAirBlocks,
    int deepAirBlocks,
    int undergroundFluidBlocks,
    int boundaryAirBlocks,
    int connectedVoidComponents,
    int boundaryConnectedComponents,
    int largestVoidBlocks,
    Optional<LargestVoidShape> largestVoidShape,
    int surfaceConnectedComponents,
    EntranceColumnMask entranceCandidates,
    Map<HorizontalFace, BoundaryOpeningMask> boundaryOpenings,
    OptionalInt minimumAirY,
    OptionalInt maximumAirY,
    double undergroundAirFraction,
    double deepAirFraction,
    List<BoundaryVoidComponent> boundaryVoidComponents
) {
    public SubterraneanProfile {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunkPosition, "chunkPosition");
        Objects.requireNonNull(contentFingerprint, "contentFingerprint");
        Objects.requireNonNull(completeness, "completeness");
        Objects.requireNonNull(entranceCandidates, "entranceCandidates");
        // Only the Optional itself must be non-null. An empty Optional is allowed, and the shape
        // check further down applies only when one is present.
        largestVoidShape = Objects.requireNonNull(largestVoidShape, "largestVoidShape");
        // Copies both collections, so a null key, null value or null element is refused here and
        // the caller's collections cannot alter the record later.
        boundaryOpenings = Map.copyOf(boundaryOpenings);
        boundaryVoidComponents = List.copyOf(boundaryVoidComponents);
        minimumAirY = Objects.requireNonNull(minimumAirY, "minimumAirY");
        maximumAirY = Objects.requireNonNull(maximumAirY, "maximumAirY");
        // The revision and the plain counts must be non-negative. surfaceConnectedComponents is
        // checked in the next condition.
        if (revision < 0
            || analyzedUndergroundBlocks < 0
            || undergroundAirBlocks < 0
            || deepAirBlocks < 0
            || undergroundFluidBlocks < 0
            || boundaryAirBlocks < 0
            || connectedVoidComponents < 0
            || boundaryConnectedComponents < 0
            || largestVoidBlocks < 0) {
            throw new IllegalArgumentException("Subterranean counts and revision cannot be negative");
        }
        // The counts must nest. Air and fluid are parts of the analysed blocks, and deep air,
        // boundary air and the largest void are parts of underground air. Boundary-connected and
        // surface-connected components are subsets of all components.
        if (undergroundAirBlocks > analyzedUndergroundBlocks
            || undergroundFluidBlocks > analyzedUndergroundBlocks
            || deepAirBlocks > undergroundAirBlocks
            || boundaryAirBlocks > undergroundAirBlocks
            || largestVoidBlocks > undergroundAirBlocks
            || boundaryConnectedComponents > connectedVoidComponents
            || surfaceConnectedComponents < 0
            || surfaceConnectedComponents > connectedVoidComponents) {
            throw new IllegalArgumentException("Subterranean counts are inconsistent");
        }
        // Both air-height bounds must be present or both absent, and a minimum above the maximum
        // is refused. For example, a minimum of 12 with a maximum of 5 fails.
        if (minimumAirY.isPresent() != maximumAirY.isPresent()
            || (minimumAirY.isPresent()
                && minimumAirY.getAsInt() > maximumAirY.getAsInt())) {
            throw new IllegalArgumentException("Air height bounds are inconsistent");
        }
        // When a largest-void shape is given, its block count must equal largestVoidBlocks.
        if (largestVoidShape.isPresent()
            && largestVoidShape.orElseThrow().blocks() != largestVoidBlocks) {
            throw new IllegalArgumentException("Largest void shape must match the largest component count");
        }
        validateFraction(undergroundAirFraction, "underground air fraction");
        validateFraction(deepAirFraction, "deep air fraction");
        // Every face needs an opening mask, which lets the component loop call
        // boundaryOpenings.get(face) without a missing entry.
        for (HorizontalFace face : HorizontalFace.values()) {
            if (!boundaryOpenings.containsKey(face)) {
                throw new IllegalArgumentException("Missing boundary opening mask for " + face);
            }
        }
        // The detailed list may be shorter than the aggregate count but never longer.
        if (boundaryVoidComponents.size() > boundaryConnectedComponents) {
            throw new IllegalArgumentException("Detailed boundary components exceed aggregate count");
        }
        // localIds detects repeated component ids. claimedCells records, for each face, the cells
        // already taken by an earlier component, so no cell can belong to two components.
        Set<Integer> localIds = new HashSet<>();
        Map<HorizontalFace, Set<Integer>> claimedCells = new EnumMap<>(HorizontalFace.class);
        for (HorizontalFace face : HorizontalFace.values()) {
            claimedCells.put(face, new HashSet<>());
        }
        // Each detailed component needs an id below connectedVoidComponents that no other
        // component uses. Its shape must touch the chunk boundary and cannot hold more blocks than
        // all underground air.
        for (BoundaryVoidComponent component : boundaryVoidComponents) {
            if (component.localId() >= connectedVoidComponents
                || !localIds.add(component.localId())
                || !component.shape().touchesChunkBoundary()
                || component.shape().blocks() > undergroundAirBlocks) {
                throw new IllegalArgumentException("Invalid detailed boundary component");
            }
            for (HorizontalFace face : HorizontalFace.values()) {
                SparseBoundaryOpening opening = component.openings().get(face);
                BoundaryOpeningMask aggregate = boundaryOpenings.get(face);
                // A component's sparse opening must span the same vertical range as the face's
                // aggregate mask, because its cell indices are decoded relative to that range's
                // minimumY.
                if (opening.minimumY() != aggregate.minimumY()
                    || opening.maximumYExclusive() != aggregate.maximumYExclusive()) {
                    throw new IllegalArgumentException("Component and aggregate opening ranges differ");
                }
                for (int cell : opening.cells()) {
                    // Cells are packed as row-major indices with 16 horizontal positions per row.
                    // With a minimumY of -64, cell 37 decodes to y = -64 + 2 = -62 and coordinate
                    // 5.
                    int y = opening.minimumY() + cell / 16;
                    int coordinate = cell % 16;
                    // The cell must be open in the aggregate mask and not yet claimed on this face
                    // by any component.
                    if (!aggregate.isOpen(coordinate, y) || !claimedCells.get(face).add(cell)) {
                        throw new IllegalArgumentException("Invalid or duplicate component boundary cell");
                    }
                }
            }
        }
    }

    /**
     * Convenience constructor for profiles without per-component boundary detail. It passes an
     * empty list, so the component checks in the canonical constructor have nothing to check.
     */
    public SubterraneanProfile(
        ResourceKey<Level> dimension,
        ChunkPos chunkPosition,
        long revision,
        ContentFingerprint contentFingerprint,
        Completeness completeness,
        int analyzedUndergroundBlocks,
        int undergroundAirBlocks,
        int deepAirBlocks,
        int undergroundFluidBlocks,
        int boundaryAirBlocks,
        int connectedVoidComponents,
        int boundaryConnectedComponents,
        int largestVoidBlocks,
        Optional<LargestVoidShape> largestVoidShape,
        int surfaceConnectedComponents,
        EntranceColumnMask entranceCandidates,
        Map<HorizontalFace, BoundaryOpeningMask> boundaryOpenings,
        OptionalInt minimumAirY,
        OptionalInt maximumAirY,
        double undergroundAirFraction,
        double deepAirFraction
    ) {
        this(
            dimension,
            chunkPosition,
            revision,
            contentFingerprint,
            completeness,
            analyzedUndergroundBlocks,
            undergroundAirBlocks,
            deepAirBlocks,
            undergroundFluidBlocks,
            boundaryAirBlocks,
            connectedVoidComponents,
            boundaryConnectedComponents,
            largestVoidBlocks,
            largestVoidShape,
            surfaceConnectedComponents,
            entranceCandidates,
            boundaryOpenings,
            minimumAirY,
            maximumAirY,
            undergroundAirFraction,
            deepAirFraction,
            List.of()
        );
    }

    /**
     * Convenience constructor with neither a largest-void shape nor component detail. It passes
     * Optional.empty() and an empty list to the canonical constructor.
     */
    public SubterraneanProfile(
        ResourceKey<Level> dimension,
        ChunkPos chunkPosition,
        long revision,
        ContentFingerprint contentFingerprint,
        Completeness completeness,
        int analyzedUndergroundBlocks,
        int undergroundAirBlocks,
        int deepAirBlocks,
        int undergroundFluidBlocks,
        int boundaryAirBlocks,
        int connectedVoidComponents,
        int boundaryConnectedComponents,
        int largestVoidBlocks,
        int surfaceConnectedComponents,
        EntranceColumnMask entranceCandidates,
        Map<HorizontalFace, BoundaryOpeningMask> boundaryOpenings,
        OptionalInt minimumAirY,
        OptionalInt maximumAirY,
        double undergroundAirFraction,
        double deepAirFraction
    ) {
        this(
            dimension,
            chunkPosition,
            revision,
            contentFingerprint,
            completeness,
            analyzedUndergroundBlocks,
            undergroundAirBlocks,
            deepAirBlocks,
            undergroundFluidBlocks,
            boundaryAirBlocks,
            connectedVoidComponents,
            boundaryConnectedComponents,
            largestVoidBlocks,
            Optional.empty(),
            surfaceConnectedComponents,
            entranceCandidates,
            boundaryOpenings,
            minimumAirY,
            maximumAirY,
            undergroundAirFraction,
            deepAirFraction,
            List.of()
        );
    }

    /**
     * All three thresholds must hold. For example, 80 deep air blocks, a largest void of 70 and an
     * air fraction of 0.02 qualify, but a largest void of 63 does not.
     */
    public boolean hasCaveCandidate() {
        return deepAirBlocks >= 64 && largestVoidBlocks >= 64 && undergroundAirFraction >= 0.01D;
    }

    /**
     * Both must hold: at least one surface-connected component and at least one entrance candidate
     * column in the mask.
     */
    public boolean hasEntranceCandidate() {
        return surfaceConnectedComponents > 0 && entranceCandidates.candidateCount() > 0;
    }

    /**
     * Returns 0.0 when nothing was analysed, avoiding a division by zero. Otherwise 30 fluid
     * blocks out of 600 analysed give 0.05.
     */
    public double undergroundFluidFraction() {
        return analyzedUndergroundBlocks == 0
            ? 0.0D
            : (double) undergroundFluidBlocks / analyzedUndergroundBlocks;
    }

    /**
     * Share of underground air held by the largest void. For example, 120 of 480 gives 0.25, and
     * no air at all gives 0.0.
     */
    public double largestVoidShare() {
        return undergroundAirBlocks == 0
            ? 0.0D
            : (double) largestVoidBlocks / undergroundAirBlocks;
    }

    /**
     * Delegates to the entrance mask, so the profile keeps no region list of its own.
     */
    public List<EntranceColumnRegion> entranceRegions() {
        return entranceCandidates.regions();
    }

    /**
     * Double.isFinite refuses NaN and both infinities, because a plain range comparison is false
     * for NaN and would let it through.
     */
    private static void validateFraction(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) {
            throw new IllegalArgumentException(name + " must be finite and between zero and one");
        }
    }
}
