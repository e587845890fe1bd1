/*
 * Summarises the surface around a point: the center's height, biome and tags, every biome seen in
 * the sample, how strongly the point sits on a biome edge, and the height spread.
 */
package dev.jalranor.wildtrack.api.environment;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

public record EnvironmentProfile(
        int blockX,
        int surfaceY,
        int blockZ,
        int sampleRadius,
        Identifier biomeId,
        Set<Identifier> biomeTags,
        Set<Identifier> observedBiomes,
        double biomeBoundaryStrength,
        int elevationRange
) {

    /**
     * Both sets are copied before validation. Note that surfaceY and the coordinates have no range
     * check.
     */
    public EnvironmentProfile {
        Objects.requireNonNull(biomeId, "biomeId");
        biomeTags = Set.copyOf(biomeTags);
        observedBiomes = Set.copyOf(observedBiomes);
        if (sampleRadius < 1) {
            throw new IllegalArgumentException("Sample radius must be positive");
        }
        // The strength must lie from 0 to 1. EnvironmentSampler produces at most 8/9 here, because
        // the center always matches itself.
        if (biomeBoundaryStrength < 0.0D || biomeBoundaryStrength > 1.0D) {
            throw new IllegalArgumentException("Biome boundary strength must be between zero and one");
        }
        if (elevationRange < 0) {
            throw new IllegalArgumentException("Elevation range cannot be negative");
        }
    }

    /**
     * Any strength above zero counts as a boundary. For a sampled profile, this means at least one
     * of the nine points lies in a different biome.
     */
    public boolean isBiomeBoundary() {
        return biomeBoundaryStrength > 0.0D;
    }

    public boolean hasBiomeTag(Identifier tagId) {
        return biomeTags.contains(tagId);
    }
}
