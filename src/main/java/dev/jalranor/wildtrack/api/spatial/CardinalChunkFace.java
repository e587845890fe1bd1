/*
 * The four horizontal neighbours of a chunk, each with the chunk-coordinate step that reaches it
 * and its opposite face.
 */
package dev.jalranor.wildtrack.api.spatial;

public enum CardinalChunkFace {
    /**
     * North steps toward negative Z and west toward negative X, so NORTH is (0, -1).
     */
    NORTH(0, -1),
    SOUTH(0, 1),
    WEST(-1, 0),
    EAST(1, 0);

    private final int chunkOffsetX;
    private final int chunkOffsetZ;

    CardinalChunkFace(int chunkOffsetX, int chunkOffsetZ) {
        this.chunkOffsetX = chunkOffsetX;
        this.chunkOffsetZ = chunkOffsetZ;
    }

    public int chunkOffsetX() {
        return chunkOffsetX;
    }

    public int chunkOffsetZ() {
        return chunkOffsetZ;
    }

    /**
     * The switch covers every constant, so adding a face without adding a case here fails to
     * compile.
     */
    public CardinalChunkFace opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }
}
