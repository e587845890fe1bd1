/*
 * Builds a SubterraneanProfile for one chunk from a CellReader. A first pass walks each column
 * from minimumY up to its surface height, capped at the range top. It counts analyzed, air, deep,
 * fluid and edge-air cells, sets per-face boundary bits, and marks air cells in a flat array.
 * components then flood-fills those air cells breadth-first over six neighbours, which counts the
 * connected voids, finds the largest, and records which touch the chunk edges or air above the
 * surface. It also gathers each edge-touching void's face openings. The profile is always marked
 * PARTIAL.
 */
package dev.jalranor.wildtrack.internal.subterranean;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.subterranean.BoundaryOpeningMask;
import dev.jalranor.wildtrack.api.subterranean.BoundaryVoidComponent;
import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.EntranceColumnMask;
import dev.jalranor.wildtrack.api.subterranean.HorizontalFace;
import dev.jalranor.wildtrack.api.subterranean.LargestVoidShape;
import dev.jalranor.wildtrack.api.subterranean.SparseBoundaryOpening;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class SubterraneanSampler {
    /**
     * Air counts as deep when surfaceY - y is at least this value; under a surface at 70 that
     * means y 62 or lower.
     */
    private static final int DEEP_BELOW_SURFACE_BLOCKS = 8;
    /**
     * Limits only the detailed boundary component records; the counts still include every
     * component.
     */
    private static final int MAXIMUM_DETAILED_BOUNDARY_COMPONENTS = 2048;

    private SubterraneanSampler() {
    }

    /**
     * Profiles the half-open range from {@code minimumY} inclusive to {@code maximumYExclusive} exclusive below the
     * surface of every column in a chunk. Surface heights bound each column; {@link CellReader} classifies each cell
     * (0 is air, 2 is fluid).
     */
    public static SubterraneanProfile sample(ResourceKey<Level> dimension,
                                             ChunkPos chunk,
                                             long revision,
                                             ContentFingerprint contentFingerprint,
                                             int minimumY,
                                             int maximumYExclusive,
                                             int[] surfaceHeights,
                                             CellReader cells) {
        // Surface heights are indexed z * 16 + x.
        if (surfaceHeights.length != 256) {
            throw new IllegalArgumentException("Surface height field must contain 256 values");
        }
        int analyzed = 0;
        int air = 0;
        int deepAir = 0;
        int fluid = 0;
        int boundaryAir = 0;
        int minimumAirY = Integer.MAX_VALUE;
        int maximumAirY = Integer.MIN_VALUE;
        int layers = maximumYExclusive - minimumY;
        // Flat index: (y - minimumY) * 256 + z * 16 + x.
        boolean[] airCells = new boolean[layers * 16 * 16];
        EnumMap<HorizontalFace, long[]> boundaryWords = new EnumMap<>(HorizontalFace.class);
        // Each face holds 16 cells per layer, rounded up to whole 64-bit words; 384 layers give
        // 6144 bits, or 96 words.
        int boundaryWordCount = (layers * 16 + 63) / 64;
        for (var face : HorizontalFace.values()) boundaryWords.put(face, new long[boundaryWordCount]);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Cells at or above the surface are never read, and a surface at or below minimumY
                // contributes no cells.
                int surfaceY = Math.min(maximumYExclusive, surfaceHeights[z * 16 + x]);
                for (int y = minimumY; y < surfaceY; y++) {
                    analyzed++;
                    byte classification = cells.cell(x, y, z);
                    // Classification 0 is air and 2 is fluid; any other value counts only toward
                    // analyzed.
                    if (classification == 0) {
                        air++;
                        airCells[(y - minimumY) * 256 + z * 16 + x] = true;
                        minimumAirY = Math.min(minimumAirY, y);
                        maximumAirY = Math.max(maximumAirY, y);
                        if (surfaceY - y >= DEEP_BELOW_SURFACE_BLOCKS) deepAir++;
                        // A corner cell counts once in boundaryAir but sets bits on two faces.
                        if (x == 0 || x == 15 || z == 0 || z == 15) boundaryAir++;
                        if (z == 0) setBoundaryBit(boundaryWords.get(HorizontalFace.NORTH), minimumY, x, y);
                        if (z == 15) setBoundaryBit(boundaryWords.get(HorizontalFace.SOUTH), minimumY, x, y);
                        // West and east faces are indexed by z, north and south by x.
                        if (x == 0) setBoundaryBit(boundaryWords.get(HorizontalFace.WEST), minimumY, z, y);
                        if (x == 15) setBoundaryBit(boundaryWords.get(HorizontalFace.EAST), minimumY, z, y);
                    } else if (classification == 2) {
                        fluid++;
                    }
                }
            }
        }
        ComponentMetrics components = components(airCells, layers, minimumY, maximumYExclusive, surfaceHeights, cells);
        EnumMap<HorizontalFace, BoundaryOpeningMask> boundaryOpenings = new EnumMap<>(HorizontalFace.class);
        boundaryWords.forEach((face, words) -> boundaryOpenings.put(
                face, new BoundaryOpeningMask(minimumY, maximumYExclusive, words)));
        // Both ratios fall back to 0.0 when their divisor is zero, and the air height bounds are
        // empty when no air was found.
        return new SubterraneanProfile(dimension, chunk, revision, contentFingerprint, Completeness.PARTIAL,
                analyzed, air, deepAir, fluid, boundaryAir, components.count(),
                components.boundaryConnected(), components.largestBlocks(), components.largestShape(),
                components.surfaceConnected(), components.entranceCandidates(), boundaryOpenings,
                air == 0 ? OptionalInt.empty() : OptionalInt.of(minimumAirY),
                air == 0 ? OptionalInt.empty() : OptionalInt.of(maximumAirY),
                analyzed == 0 ? 0.0 : air / (double) analyzed,
                air == 0 ? 0.0 : deepAir / (double) air,
                components.boundaryComponents());
    }

    private static void setBoundaryBit(long[] words, int minimumY, int coordinate, int y) {
        // With y - minimumY equal to 5 and coordinate 2, the bit is 82, which is word 1, bit 18.
        int bit = (y - minimumY) * 16 + coordinate;
        words[bit >>> 6] |= 1L << (bit & 63);
    }

    private static ComponentMetrics components(boolean[] airCells,
                                               int layers,
                                               int minimumY,
                                               int maximumYExclusive,
                                               int[] surfaceHeights,
                                               CellReader cells) {
        boolean[] visited = new boolean[airCells.length];
        boolean[] entranceColumns = new boolean[256];
        // Cells are marked visited when enqueued, so each enters the queue at most once and tail
        // never exceeds the array length.
        int[] queue = new int[airCells.length];
        int count = 0;
        int boundaryConnected = 0;
        int surfaceConnected = 0;
        int largest = 0;
        Optional<LargestVoidShape> largestShape = Optional.empty();
        List<BoundaryVoidComponent> boundaryComponents = new ArrayList<>();
        // Each unvisited air cell in index order seeds a new component, so components are numbered
        // from the lowest layer upward.
        for (int start = 0; start < airCells.length; start++) {
            if (!airCells[start] || visited[start]) continue;
            count++;
            int head = 0, tail = 0, size = 0;
            boolean touchesBoundary = false;
            boolean touchesSurface = false;
            // The bounds start inverted so the first cell visited sets them.
            int minimumX = 15, maximumX = 0;
            int minimumComponentY = maximumYExclusive - 1, maximumComponentY = minimumY;
            int minimumZ = 15, maximumZ = 0;
            EnumMap<HorizontalFace, ArrayList<Integer>> componentOpenings = new EnumMap<>(HorizontalFace.class);
            for (var face : HorizontalFace.values()) componentOpenings.put(face, new ArrayList<>());
            queue[tail++] = start;
            visited[start] = true;
            while (head < tail) {
                int index = queue[head++];
                size++;
                int layer = index / 256;
                int horizontal = index % 256;
                int z = horizontal / 16;
                int x = horizontal % 16;
                int y = minimumY + layer;
                minimumX = Math.min(minimumX, x);
                maximumX = Math.max(maximumX, x);
                minimumComponentY = Math.min(minimumComponentY, y);
                maximumComponentY = Math.max(maximumComponentY, y);
                minimumZ = Math.min(minimumZ, z);
                maximumZ = Math.max(maximumZ, z);
                touchesBoundary |= x == 0 || x == 15 || z == 0 || z == 15;
                // Same layer * 16 + coordinate layout as setBoundaryBit, but collected per
                // component.
                int boundaryCell = layer * 16;
                if (z == 0) componentOpenings.get(HorizontalFace.NORTH).add(boundaryCell + x);
                if (z == 15) componentOpenings.get(HorizontalFace.SOUTH).add(boundaryCell + x);
                if (x == 0) componentOpenings.get(HorizontalFace.WEST).add(boundaryCell + z);
                if (x == 15) componentOpenings.get(HorizontalFace.EAST).add(boundaryCell + z);
                // Marks the column as an entrance candidate when the cell borders air at or above
                // the surface.
                if (touchesExteriorAir(x, y, z, maximumYExclusive, surfaceHeights, cells)) {
                    touchesSurface = true;
                    entranceColumns[horizontal] = true;
                }
                // The neighbour offsets are plus or minus 1 for x, 16 for z and 256 for a layer.
                // The guards keep a step from wrapping into the next row or layer.
                if (x > 0) tail = enqueue(index - 1, airCells, visited, queue, tail);
                if (x < 15) tail = enqueue(index + 1, airCells, visited, queue, tail);
                if (z > 0) tail = enqueue(index - 16, airCells, visited, queue, tail);
                if (z < 15) tail = enqueue(index + 16, airCells, visited, queue, tail);
                if (layer > 0) tail = enqueue(index - 256, airCells, visited, queue, tail);
                if (layer + 1 < layers) tail = enqueue(index + 256, airCells, visited, queue, tail);
            }
            var shape = new LargestVoidShape(size, minimumX, maximumX, minimumComponentY, maximumComponentY,
                    minimumZ, maximumZ, touchesBoundary, touchesSurface);
            // A strict comparison keeps the earliest-found component when two have the same size.
            if (size > largest) {
                largest = size;
                largestShape = Optional.of(shape);
            }
            if (touchesBoundary) {
                boundaryConnected++;
                EnumMap<HorizontalFace, SparseBoundaryOpening> openings = new EnumMap<>(HorizontalFace.class);
                // Breadth-first order adds the face cells unsorted, so they are sorted before
                // being stored.
                componentOpenings.forEach((face, faceCells) -> openings.put(face, new SparseBoundaryOpening(
                        minimumY, maximumYExclusive, faceCells.stream().mapToInt(Integer::intValue).sorted().toArray())));
                if (boundaryComponents.size() < MAXIMUM_DETAILED_BOUNDARY_COMPONENTS) {
                    // count - 1 is the zero-based discovery index among all components, so the ids
                    // of boundary components can have gaps.
                    boundaryComponents.add(new BoundaryVoidComponent(count - 1, shape, openings));
                }
            }
            if (touchesSurface) {
                surfaceConnected++;
            }
        }
        long[] entranceWords = new long[EntranceColumnMask.WORD_COUNT];
        for (int bit = 0; bit < entranceColumns.length; bit++) {
            // Packs column flags into 64-bit words, using bit z * 16 + x.
            if (entranceColumns[bit]) entranceWords[bit >>> 6] |= 1L << (bit & 63);
        }
        return new ComponentMetrics(count, boundaryConnected, largest, largestShape, surfaceConnected,
                new EntranceColumnMask(entranceWords), List.copyOf(boundaryComponents));
    }

    private static boolean touchesExteriorAir(int x,
                                              int y,
                                              int z,
                                              int maximumYExclusive,
                                              int[] surfaceHeights,
                                              CellReader cells) {
        // The cell directly above counts when it is inside the range, at or above its column's raw
        // surface height, and air.
        if (y + 1 < maximumYExclusive && y + 1 >= surfaceHeights[z * 16 + x]
                && cells.cell(x, y + 1, z) == 0) {
            return true;
        }
        return exteriorAir(x - 1, y, z, surfaceHeights, cells)
                || exteriorAir(x + 1, y, z, surfaceHeights, cells)
                || exteriorAir(x, y, z - 1, surfaceHeights, cells)
                || exteriorAir(x, y, z + 1, surfaceHeights, cells);
    }

    private static boolean exteriorAir(int x, int y, int z, int[] surfaceHeights, CellReader cells) {
        // A sideways neighbour counts only when it lies inside the chunk and at or above its own
        // column's surface height.
        if (x < 0 || x > 15 || z < 0 || z > 15 || y < surfaceHeights[z * 16 + x]) {
            return false;
        }
        return cells.cell(x, y, z) == 0;
    }

    private static int enqueue(int index, boolean[] airCells, boolean[] visited, int[] queue, int tail) {
        if (airCells[index] && !visited[index]) {
            visited[index] = true;
            queue[tail++] = index;
        }
        return tail;
    }

    @FunctionalInterface
    public interface CellReader {
        /** Classifies the block at chunk-local x/z and absolute y inside the selected volume. */
        byte cell(int x, int y, int z);
    }

    private record ComponentMetrics(int count, int boundaryConnected, int largestBlocks,
                                    Optional<LargestVoidShape> largestShape,
                                    int surfaceConnected,
                                    EntranceColumnMask entranceCandidates,
                                    List<BoundaryVoidComponent> boundaryComponents) {
    }
}
