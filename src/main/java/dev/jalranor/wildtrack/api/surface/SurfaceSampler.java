/*
 * Static helper that turns a SurfaceField into a SurfaceProfile by reading a 3x3 grid of cells
 * spaced sampleRadius apart around the query point. It first confirms the field holds all nine
 * positions. It then tallies tags, top materials and canopy, plant, wood, fluid and water hits,
 * and divides each count by nine.
 */
package dev.jalranor.wildtrack.api.surface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/// Averages nine fixed samples around a queried horizontal position.
public final class SurfaceSampler {

  /**
   * These identifiers are compared against material tags and fluid ids. The water identifier
   * serves both as a fluid id and as a fluid tag.
   */
  public static final Identifier LEAVES_TAG =
      Identifier.fromNamespaceAndPath("minecraft", "leaves");

  public static final Identifier LOGS_TAG =
      Identifier.fromNamespaceAndPath("minecraft", "logs");

  public static final Identifier FLOWERS_TAG =
      Identifier.fromNamespaceAndPath("minecraft", "flowers");

  public static final Identifier SAPLINGS_TAG =
      Identifier.fromNamespaceAndPath("minecraft", "saplings");

  public static final Identifier CROPS_TAG =
      Identifier.fromNamespaceAndPath("minecraft", "crops");

  public static final Identifier WATER_TAG =
      Identifier.fromNamespaceAndPath("minecraft", "water");

  public static final Identifier WATER_FLUID =
      Identifier.fromNamespaceAndPath("minecraft", "water");

  /**
   * Any one of these tags counts a top block as a plant.
   */
  private static final Set<Identifier> PLANT_TAGS = Set.of(
      FLOWERS_TAG,
      SAPLINGS_TAG,
      CROPS_TAG);

  private SurfaceSampler() {
  }

  /// Builds a profile, or returns empty when any of the nine samples is missing.
  public static Optional<SurfaceProfile> trySample(
      SurfaceField field,
      int blockX,
      int blockZ,
      int sampleRadius) {
    Objects.requireNonNull(field, "field");
    if (sampleRadius < 1) {
      throw new IllegalArgumentException("Sample radius must be positive");
    }
    // The samples are the center plus offsets of plus or minus sampleRadius on each axis. For
    // example, center (10, 20) with radius 4 gives x 6, 10, 14 and z 16, 20, 24.
    int[] xs = {
        blockX - sampleRadius,
        blockX,
        blockX + sampleRadius
    };
    int[] zs = {
        blockZ - sampleRadius,
        blockZ,
        blockZ + sampleRadius
    };
    // All nine positions are checked before any cell is read, so a partly covered field yields
    // empty rather than a profile from fewer samples.
    for (int x : xs) {
      for (int z : zs) {
        if (!field.contains(x, z)) {
          return Optional.empty();
        }
      }
    }
    int canopy = 0;
    int plants = 0;
    int wood = 0;
    int fluids = 0;
    int water = 0;
    int canopyDepth = 0;
    Map<Identifier, Integer> materials = new HashMap<>();
    Set<Identifier> tags = new HashSet<>();
    for (int x : xs) {
      for (int z : zs) {
        SurfaceCell cell = field.cell(x, z);
        SurfaceMaterial top = cell.topMaterial();
        // Tags from both the top and ground materials go into the observed set, but only the top
        // material drives the coverage counts.
        tags.addAll(top.blockTags());
        tags.addAll(cell.groundMaterial().blockTags());
        materials.merge(top.blockId(), 1, Integer::sum);
        if (top.hasTag(LEAVES_TAG)) {
          canopy++;
        }
        if (top.hasTag(LOGS_TAG)) {
          wood++;
        }
        // A block carrying several plant tags still counts once.
        if (top.blockTags().stream().anyMatch(PLANT_TAGS::contains)) {
          plants++;
        }
        if (top.containsFluid()) {
          fluids++;
          // Water counts when the fluid id equals the water identifier or the water fluid tag is
          // present. It is counted only inside the fluid branch, which keeps water <= fluids as
          // SurfaceProfile requires.
          if (top.fluidId().filter(WATER_FLUID::equals).isPresent()
              || top.hasFluidTag(WATER_TAG)) {
            water++;
          }
        }
        canopyDepth += cell.canopyDepth();
      }
    }
    Map<Identifier, Double> fractions = new HashMap<>();
    // Each sample adds one to exactly one block id, so the fractions sum to about 1; for example,
    // 6 grass and 3 dirt give 0.667 and 0.333.
    materials.forEach((id, count) -> fractions.put(id, count / 9.0D));
    double canopyCoverage = canopy / 9.0D;
    // The gap fraction is the complement of canopy coverage. The center cell is fetched from the
    // field again for the profile.
    return Optional.of(new SurfaceProfile(
        blockX,
        blockZ,
        sampleRadius,
        field.cell(blockX, blockZ),
        canopyCoverage,
        1.0D - canopyCoverage,
        plants / 9.0D,
        wood / 9.0D,
        fluids / 9.0D,
        water / 9.0D,
        canopyDepth / 9.0D,
        fractions,
        tags));
  }
}
