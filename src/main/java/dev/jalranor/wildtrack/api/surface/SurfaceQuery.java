/*
 * Request for an averaged surface profile in one dimension, centred on a block column and sampled
 * at a radius. The dimension must be non-null and the radius at least 1.
 */
package dev.jalranor.wildtrack.api.surface;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/// Requests an averaged profile around one horizontal position.
public record SurfaceQuery(
    ResourceKey<Level> dimension,
    int blockX,
    int blockZ,
    int sampleRadius) {
  public SurfaceQuery {
    Objects.requireNonNull(dimension, "dimension");
    if (sampleRadius < 1) {
      throw new IllegalArgumentException("Sample radius must be positive");
    }
  }
}
