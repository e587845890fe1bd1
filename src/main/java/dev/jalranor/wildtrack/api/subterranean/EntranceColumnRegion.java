/*
 * Validates one connected region's summary inside a chunk (bounds, column count and mean center)
 * and derives its box size and fill.
 */
package dev.jalranor.wildtrack.api.subterranean;

/**
 * Bounded connected set of local surface columns classified as subterranean entrances.
 */
public record EntranceColumnRegion(
    int minimumLocalX,
    int minimumLocalZ,
    int maximumLocalX,
    int maximumLocalZ,
    int columnCount,
    double centerLocalX,
    double centerLocalZ,
    boolean touchesChunkBoundary
) {
    public EntranceColumnRegion {
        if (minimumLocalX < 0
            || minimumLocalZ < 0
            || maximumLocalX > 15
            || maximumLocalZ > 15
            || minimumLocalX > maximumLocalX
            || minimumLocalZ > maximumLocalZ) {
            throw new IllegalArgumentException("Entrance region bounds must stay inside one chunk");
        }
        // The count cannot exceed the bounding box, so a 2-by-2 box allows 1 to 4 columns.
        int boundingArea = (maximumLocalX - minimumLocalX + 1) * (maximumLocalZ - minimumLocalZ + 1);
        if (columnCount < 1 || columnCount > boundingArea) {
            throw new IllegalArgumentException("Entrance region column count is inconsistent with its bounds");
        }
        // A mean of columns inside the box always lies within it, so a NaN center or one outside
        // the bounds is rejected.
        if (!Double.isFinite(centerLocalX)
            || !Double.isFinite(centerLocalZ)
            || centerLocalX < minimumLocalX
            || centerLocalX > maximumLocalX
            || centerLocalZ < minimumLocalZ
            || centerLocalZ > maximumLocalZ) {
            throw new IllegalArgumentException("Entrance region center must be finite and inside its bounds");
        }
    }

    public int width() {
        return maximumLocalX - minimumLocalX + 1;
    }

    public int depth() {
        return maximumLocalZ - minimumLocalZ + 1;
    }

    public int boundingArea() {
        return width() * depth();
    }

    /**
     * Share of the box that is filled, e.g. 3 columns in a 2-by-2 box give 0.75; the constructor
     * keeps it within (0, 1].
     */
    public double fillFraction() {
        return (double) columnCount / boundingArea();
    }
}
