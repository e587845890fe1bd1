/*
 * Outcome of a surface query: a status, the profile when one was built, and an unmodifiable set of
 * chunks that lacked data.
 */
package dev.jalranor.wildtrack.api.surface;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/// Result of a surface profile query.
public record SurfaceQueryResult(
    SurfaceQueryStatus status,
    Optional<SurfaceProfile> profile,
    Set<ChunkPos> missingChunks) {
  public SurfaceQueryResult {
    Objects.requireNonNull(status, "status");
    profile = Objects.requireNonNull(profile, "profile");
    missingChunks = Set.copyOf(missingChunks);
    // Status and profile must agree both ways: AVAILABLE requires a profile, and INSUFFICIENT_DATA
    // forbids one. Missing chunks are not tied to the status.
    if ((status == SurfaceQueryStatus.AVAILABLE) != profile.isPresent()) {
      throw new IllegalArgumentException(
          "Only available results may contain a surface profile");
    }
  }
}
