/*
 * Immutable surface reading for one column: top height and material, ground height and material,
 * and a non-negative canopy depth. Both materials must be non-null.
 */
package dev.jalranor.wildtrack.api.surface;

import java.util.Objects;

/// Surface state at one horizontal position.
public record SurfaceCell(
    int topY,
    SurfaceMaterial topMaterial,
    int groundY,
    SurfaceMaterial groundMaterial,
    int canopyDepth) {
  public SurfaceCell {
    Objects.requireNonNull(topMaterial, "topMaterial");
    Objects.requireNonNull(groundMaterial, "groundMaterial");
    if (canopyDepth < 0) {
      throw new IllegalArgumentException("Canopy depth cannot be negative");
    }
  }
}
