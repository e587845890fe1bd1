package dev.jalranor.wildtrack.api.subterranean;

/**
 * One of the four horizontal faces of a chunk.
 */
public enum HorizontalFace {
    /** The local-Z minimum face. */
    NORTH(0, -1),
    /** The local-Z maximum face. */
    SOUTH(0, 1),
    /** The local-X minimum face. */
    WEST(-1, 0),
    /** The local-X maximum face. */
    EAST(1, 0);

    private final int chunkOffsetX;
    private final int chunkOffsetZ;

    /**
     * Offsets are unit steps toward the neighbouring chunk, for example NORTH is (0, -1).
     */
    HorizontalFace(int chunkOffsetX, int chunkOffsetZ) {
        this.chunkOffsetX = chunkOffsetX;
        this.chunkOffsetZ = chunkOffsetZ;
    }

    /** Chunk X offset to the adjacent chunk exposed through this face. */
    public int chunkOffsetX() {
        return chunkOffsetX;
    }

    /** Chunk Z offset to the adjacent chunk exposed through this face. */
    public int chunkOffsetZ() {
        return chunkOffsetZ;
    }

    /** Returns the adjacent chunk's face facing back toward this chunk. */
    public HorizontalFace opposite() {
        // The opposite face's offsets negate this face's offsets: EAST (1, 0) pairs with WEST (-1,
        // 0).
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }
}
