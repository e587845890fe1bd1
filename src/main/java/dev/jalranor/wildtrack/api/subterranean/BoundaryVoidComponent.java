/*
 * Validates one chunk-local cavity component: a non-negative ID, a shape, and an opening entry for
 * every horizontal face, with at least one open cell across all faces combined.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Map;
import java.util.Objects;

/**
 * One chunk-local cavity component and the sparse openings owned by each horizontal face.
 */
public record BoundaryVoidComponent(
    int localId,
    LargestVoidShape shape,
    Map<HorizontalFace, SparseBoundaryOpening> openings
) {
    public BoundaryVoidComponent {
        if (localId < 0) {
            throw new IllegalArgumentException("Local void component ID cannot be negative");
        }
        Objects.requireNonNull(shape, "shape");
        openings = Map.copyOf(openings);
        // Each of the four faces needs an entry, even an empty one, so a lookup by any face finds
        // a value.
        for (HorizontalFace face : HorizontalFace.values()) {
            if (!openings.containsKey(face)) {
                throw new IllegalArgumentException("Missing component opening for " + face);
            }
        }
        if (openings.values().stream().mapToInt(SparseBoundaryOpening::size).sum() == 0) {
            throw new IllegalArgumentException("Boundary component must contain an opening");
        }
    }
}
