package dev.jalranor.wildtrack.api.surface;

/// Provides surface cells by horizontal position.
public interface SurfaceField {

  /**
   * SurfaceSampler checks this for all nine samples before reading any cell.
   */
  boolean contains(int blockX, int blockZ);

  SurfaceCell cell(int blockX, int blockZ);
}
