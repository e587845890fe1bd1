/*
 * Carries the inputs for planning an anchor relative to an existing WorldgenAnchorPlan: world
 * seed, dimension, origin plan and rule. None of the objects may be null.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record WorldgenRelativeAnchorRequest(long worldSeed, ResourceKey<Level> dimension,
        WorldgenAnchorPlan origin, WorldgenRelativeAnchorRule rule) {

    public WorldgenRelativeAnchorRequest {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(rule, "rule");
    }
}
