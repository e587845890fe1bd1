package dev.jalranor.wildtrack.api.surface;

/// Entry point for surface profile queries.
public interface SurfaceService {

  /**
   * Results without a profile report INSUFFICIENT_DATA.
   */
  SurfaceQueryResult query(SurfaceQuery query);
}
