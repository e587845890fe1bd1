package dev.jalranor.wildtrack.api.subterranean;

import java.util.Arrays;

/**
 * Immutable openings on one horizontal chunk face.
 *
 * <p>Each cell packs a horizontal coordinate and a Y offset from {@link #minimumY()}. The opening owns a
 * defensive copy and rejects unsorted or duplicate cells so cross-chunk comparisons remain canonical.
 */
public final class SparseBoundaryOpening {
    private final int minimumY;
    private final int maximumYExclusive;
    private final int[] cells;

    /**
     * Creates a sparse opening mask.
     *
     * @param minimumY inclusive world-Y lower bound for the face
     * @param maximumYExclusive exclusive world-Y upper bound for the face
     * @param cells sorted unique horizontal-plus-layer cells
     * @throws IllegalArgumentException if the range is invalid or cells are unsorted, duplicated, or outside it
     */
    public SparseBoundaryOpening(int minimumY, int maximumYExclusive, int[] cells) {
        if (maximumYExclusive <= minimumY) {
            throw new IllegalArgumentException("Boundary opening height range must be positive");
        }
        this.minimumY = minimumY;
        this.maximumYExclusive = maximumYExclusive;
        // Validated after cloning, so the caller cannot change cells once they are checked.
        this.cells = cells.clone();
        // Cells encode layer * 16 + horizontal coordinate, so a four-layer face allows cells 0 to
        // 63.
        int maximumCell = (maximumYExclusive - minimumY) * 16;
        int previous = -1;
        for (int cell : this.cells) {
            // Strictly increasing order rejects duplicates and lets overlapCount merge both arrays
            // in one pass.
            if (cell < 0 || cell >= maximumCell || cell <= previous) {
                throw new IllegalArgumentException("Sparse boundary cells must be sorted, unique, and in range");
            }
            previous = cell;
        }
    }

    /**
     * Creates an empty opening for the supplied vertical range.
     */
    public static SparseBoundaryOpening empty(int minimumY, int maximumYExclusive) {
        return new SparseBoundaryOpening(minimumY, maximumYExclusive, new int[0]);
    }

    /**
     * Returns the inclusive world-Y lower bound.
     */
    public int minimumY() {
        return minimumY;
    }

    /**
     * Returns the exclusive world-Y upper bound.
     */
    public int maximumYExclusive() {
        return maximumYExclusive;
    }

    /**
     * Exposes the immutable sorted cell array without allowing caller mutation.
     */
    public int[] cells() {
        return cells.clone();
    }

    /**
     * Returns the number of open boundary cells.
     */
    public int size() {
        return cells.length;
    }

    /**
     * Counts openings at identical world Y coordinates and local horizontal coordinates shared by another face.
     *
     * @param adjacent the opening to compare against; ranges need not match
     * @return the number of world-aligned boundary openings present in both masks
     */
    public int overlapCount(SparseBoundaryOpening adjacent) {
        int first = 0;
        int second = 0;
        int overlap = 0;
        // This is a merge walk over two sorted lists. Each match consumes one cell from each side,
        // so no cell is counted twice.
        while (first < cells.length && second < adjacent.cells.length) {
            int thisWorldCell = worldCell(cells[first]);
            int adjacentWorldCell = adjacent.worldCell(adjacent.cells[second]);
            if (thisWorldCell == adjacentWorldCell) {
                overlap++;
                first++;
                second++;
            } else if (thisWorldCell < adjacentWorldCell) {
                first++;
            } else {
                second++;
            }
        }
        return overlap;
    }

    private int worldCell(int localCell) {
        // This converts to a world-aligned key so faces with different minimumY compare correctly.
        // Cell 21 with minimumY 10 becomes (10 + 1) * 16 + 5 = 181. The mapping is increasing, so
        // sorted cells stay sorted.
        return (minimumY + localCell / 16) * 16 + localCell % 16;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SparseBoundaryOpening opening
            && minimumY == opening.minimumY
            && maximumYExclusive == opening.maximumYExclusive
            && Arrays.equals(cells, opening.cells);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * minimumY + maximumYExclusive) + Arrays.hashCode(cells);
    }
}
