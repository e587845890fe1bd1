/*
 * Describes a surface block by identifier and tag set, optionally with a fluid identifier and
 * fluid tags. The two-argument constructor builds a fluid-free material, and the has-methods test
 * set membership.
 */
package dev.jalranor.wildtrack.api.surface;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

/// Material properties for one surface block.
public record SurfaceMaterial(
    Identifier blockId,
    Set<Identifier> blockTags,
    Optional<Identifier> fluidId,
    Set<Identifier> fluidTags) {
  public SurfaceMaterial {
    Objects.requireNonNull(blockId, "blockId");
    // Set.copyOf stores unmodifiable copies and throws on a null set or null element.
    blockTags = Set.copyOf(blockTags);
    fluidId = Objects.requireNonNull(fluidId, "fluidId");
    fluidTags = Set.copyOf(fluidTags);
    // Fluid tags without a fluid id are rejected, while a fluid id with no tags is allowed.
    if (fluidId.isEmpty() && !fluidTags.isEmpty()) {
      throw new IllegalArgumentException(
          "Fluid tags require a fluid identity");
    }
  }

  public SurfaceMaterial(Identifier blockId, Set<Identifier> blockTags) {
    this(blockId, blockTags, Optional.empty(), Set.of());
  }

  public boolean hasTag(Identifier tagId) {
    return blockTags.contains(tagId);
  }

  public boolean containsFluid() {
    return fluidId.isPresent();
  }

  public boolean hasFluidTag(Identifier tagId) {
    return fluidTags.contains(tagId);
  }
}
