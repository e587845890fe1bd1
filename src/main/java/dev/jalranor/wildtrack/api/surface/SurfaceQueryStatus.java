package dev.jalranor.wildtrack.api.surface;

/// Availability of a requested surface profile.
public enum SurfaceQueryStatus {
  AVAILABLE,
  /**
   * Results with this status never carry a profile.
   */
  INSUFFICIENT_DATA
}
