package dev.jalranor.wildtrack.api.spatial;

/**
 * PIECE, CELL_REGION and CUSTOM are the only kinds FragmentedGeometry accepts.
 */
public enum GeometryKind {
    PIECE,
    BOUNDING_BOX,
    RADIUS,
    CELL_REGION,
    CUSTOM,
}
