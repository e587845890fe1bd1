/*
 * Immutable average of surface conditions around a position, as built by SurfaceSampler. It holds
 * coverage fractions, mean canopy depth, the share of each top-block material, and the union of
 * observed block tags. The canonical constructor validates every fraction and the water/fluid
 * relation. The shorter constructor fills fluid and water coverage with zero.
 */
package dev.jalranor.wildtrack.api.surface;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

/// Averaged surface classification around one position.
public record SurfaceProfile(
    int blockX,
    int blockZ,
    int sampleRadius,
    SurfaceCell center,
    double canopyCoverage,
    double canopyGapFraction,
    double plantCoverage,
    double woodCoverage,
    double fluidCoverage,
    double waterCoverage,
    double averageCanopyDepth,
    Map<Identifier, Double> topMaterialFractions,
    Set<Identifier> observedBlockTags) {
  public SurfaceProfile {
    Objects.requireNonNull(center, "center");
    // Map.copyOf and Set.copyOf freeze the collections and reject null keys, values or elements.
    topMaterialFractions = Map.copyOf(topMaterialFractions);
    observedBlockTags = Set.copyOf(observedBlockTags);
    // The radius must be at least 1, the same rule SurfaceQuery and SurfaceSampler apply.
    if (sampleRadius < 1) {
      throw new IllegalArgumentException("Sample radius must be positive");
    }
    // Each coverage is a share of samples, so it must lie between 0 and 1 inclusive.
    validateFraction(canopyCoverage, "canopy coverage");
    validateFraction(canopyGapFraction, "canopy gap fraction");
    validateFraction(plantCoverage, "plant coverage");
    validateFraction(woodCoverage, "wood coverage");
    validateFraction(fluidCoverage, "fluid coverage");
    validateFraction(waterCoverage, "water coverage");
    // Water is a subset of fluid, so a profile with 3/9 fluid and 4/9 water is rejected.
    if (waterCoverage > fluidCoverage) {
      throw new IllegalArgumentException(
          "Water coverage cannot exceed fluid coverage");
    }
    if (averageCanopyDepth < 0.0D) {
      throw new IllegalArgumentException(
          "Average canopy depth cannot be negative");
    }
  }

  public SurfaceProfile(
      int blockX,
      int blockZ,
      int sampleRadius,
      SurfaceCell center,
      double canopyCoverage,
      double canopyGapFraction,
      double plantCoverage,
      double woodCoverage,
      double averageCanopyDepth,
      Map<Identifier, Double> topMaterialFractions,
      Set<Identifier> observedBlockTags) {
    // Passes 0.0 for both fluid and water coverage, which satisfies the water-not-above-fluid
    // check.
    this(blockX, blockZ, sampleRadius, center, canopyCoverage,
        canopyGapFraction, plantCoverage, woodCoverage, 0.0D, 0.0D,
        averageCanopyDepth, topMaterialFractions, observedBlockTags);
  }

  private static void validateFraction(double value, String name) {
    if (value < 0.0D || value > 1.0D) {
      throw new IllegalArgumentException(name
          + " must be between zero and one");
    }
  }
}
