package dev.jalranor.wildtrack.api.subterranean;

/**
 * Chunk-local bounds and connectivity properties for the largest known void region.
 *
 * <p>Local coordinates are inclusive chunk-local {@code 0–15} block coordinates.
 */
public record LargestVoidShape(
    int blocks,
    int minimumLocalX,
    int maximumLocalX,
    int minimumY,
    int maximumY,
    int minimumLocalZ,
    int maximumLocalZ,
    boolean touchesChunkBoundary,
    boolean touchesSurface
) {
    /**
     * Creates immutable shape metadata.
     *
     * @throws IllegalArgumentException if coordinates are outside one chunk or the recorded block count
     *     exceeds the recorded bounding volume
     */
    public LargestVoidShape {
        // Y bounds are world values that only need to be ordered. A single-layer shape has
        // minimumY equal to maximumY.
        if (blocks < 1 || minimumLocalX < 0 || maximumLocalX > 15 || minimumLocalX > maximumLocalX
            || minimumLocalZ < 0 || maximumLocalZ > 15 || minimumLocalZ > maximumLocalZ
            || minimumY > maximumY) {
            throw new IllegalArgumentException("Largest void shape bounds are invalid");
        }
        // Computed in long so the product cannot overflow. Example: 16 by 384 by 16 is 98304, and
        // blocks may not exceed it.
        long boundedVolume = (long) (maximumLocalX - minimumLocalX + 1)
            * (maximumY - minimumY + 1)
            * (maximumLocalZ - minimumLocalZ + 1);
        if (boundedVolume < blocks) {
            throw new IllegalArgumentException("Largest void block count exceeds its bounds");
        }
    }

    /**
     * Returns the inclusive shape width in blocks.
     */
    public int widthBlocks() {
        return maximumLocalX - minimumLocalX + 1;
    }

    /**
     * Returns the inclusive shape height in blocks.
     */
    public int heightBlocks() {
        return maximumY - minimumY + 1;
    }

    /**
     * Returns the inclusive shape depth in blocks.
     */
    public int depthBlocks() {
        return maximumLocalZ - minimumLocalZ + 1;
    }

    /**
     * Returns the recorded fraction of the bounded volume occupied by the cavity.
     */
    public double fillFraction() {
        // The long product avoids overflow. The result lies in (0, 1] because the constructor
        // keeps blocks within the volume.
        return (double) blocks / ((long) widthBlocks() * heightBlocks() * depthBlocks());
    }
}
