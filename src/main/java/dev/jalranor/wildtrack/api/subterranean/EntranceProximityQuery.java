/*
 * Carries one entrance lookup: a dimension, a block column and a search distance.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * One bounded request for an exact or explicitly partial subterranean entrance lookup.
 */
public record EntranceProximityQuery(
    ResourceKey<Level> dimension,
    int blockX,
    int blockZ,
    int maximumDistance
) {
    public static final int MAXIMUM_DISTANCE = 128;

    public EntranceProximityQuery {
        Objects.requireNonNull(dimension, "dimension");
        // Both ends are inclusive: 0 and 128 are accepted, while negative values or 129 throw.
        if (maximumDistance < 0 || maximumDistance > MAXIMUM_DISTANCE) {
            throw new IllegalArgumentException("Entrance search distance must be between 0 and "
                + MAXIMUM_DISTANCE);
        }
    }
}
