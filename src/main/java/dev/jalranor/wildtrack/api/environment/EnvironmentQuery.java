/*
 * Asks for an environment profile around a block column in a given dimension.
 */
package dev.jalranor.wildtrack.api.environment;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record EnvironmentQuery(
        ResourceKey<Level> dimension,
        int blockX,
        int blockZ,
        int sampleRadius
) {

    public EnvironmentQuery {
        Objects.requireNonNull(dimension, "dimension");
        // A radius of at least 1 matches the rule in EnvironmentSampler and EnvironmentProfile, so
        // a query can never ask for a radius they would reject.
        if (sampleRadius < 1) {
            throw new IllegalArgumentException("Sample radius must be positive");
        }
    }
}
