/*
 * An immutable, validated request to observe chunks around a center chunk in one dimension, for a
 * number of ticks, on behalf of an owner. The compact constructor rejects bad values, and the
 * static factory builds the common single-capability case.
 */
package dev.jalranor.wildtrack.api.runtime;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record RuntimeObservationDemand(
        Identifier owner,
        ResourceKey<Level> dimension,
        ChunkPos center,
        int radius,
        int durationTicks,
        Set<RuntimeObservationCapability> capabilities
) {
    public RuntimeObservationDemand {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(center, "center");
        // The set is copied before the emptiness check, so the check runs on the stored immutable
        // copy. Set.copyOf throws on a null set or null elements, and duplicate capabilities
        // collapse to one.
        capabilities = Set.copyOf(capabilities);
        // A radius of zero is allowed, and means only the center chunk.
        if (radius < 0) {
            throw new IllegalArgumentException("Observation demand radius cannot be negative");
        }
        if (durationTicks < 1) {
            throw new IllegalArgumentException("Observation demand duration must be positive");
        }
        if (capabilities.isEmpty()) {
            throw new IllegalArgumentException("Observation demand requires at least one capability");
        }
    }

    /**
     * Builds a demand whose only capability is SUBTERRANEAN, and applies the same validation as
     * the constructor.
     */
    public static RuntimeObservationDemand subterranean(
            Identifier owner,
            ResourceKey<Level> dimension,
            ChunkPos center,
            int radius,
            int durationTicks
    ) {
        return new RuntimeObservationDemand(
                owner,
                dimension,
                center,
                radius,
                durationTicks,
                Set.of(RuntimeObservationCapability.SUBTERRANEAN)
        );
    }
}
