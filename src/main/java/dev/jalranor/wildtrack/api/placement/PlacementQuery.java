/*
 * One candidate position to evaluate: dimension, block coordinates, sample radius and heightmap
 * type.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public record PlacementQuery(
	ResourceKey<Level> dimension,
	int blockX,
	int blockY,
	int blockZ,
	int sampleRadius,
	Heightmap.Types heightmapType
) {
	public PlacementQuery {
		Objects.requireNonNull(dimension, "dimension");
		Objects.requireNonNull(heightmapType, "heightmapType");
		// A radius of zero or less is rejected; coordinates are not range-checked.
		if (sampleRadius < 1) {
			throw new IllegalArgumentException("Sample radius must be positive");
		}
	}
}
