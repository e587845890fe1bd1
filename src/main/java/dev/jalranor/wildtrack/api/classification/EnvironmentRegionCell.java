/*
 * Describes one chunk's place in the environment regions. It holds the primary environment and its
 * confidence when known, the published region id if any, and whether the chunk may join a region.
 * It also carries the per-environment signals observed in that chunk.
 */
package dev.jalranor.wildtrack.api.classification;

import dev.jalranor.wildtrack.api.location.LocationId;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record EnvironmentRegionCell(
        ResourceKey<Level> dimension,
        ChunkPos chunk,
        Optional<Identifier> environmentType,
        OptionalDouble confidence,
        Optional<LocationId> regionId,
        boolean regionEligible,
        List<EnvironmentRegionSignal> signals) {

    public EnvironmentRegionCell {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        // The Optional fields must themselves be non-null, so absence is always expressed with an
        // empty value.
        environmentType = Objects.requireNonNull(environmentType, "environmentType");
        confidence = Objects.requireNonNull(confidence, "confidence");
        regionId = Objects.requireNonNull(regionId, "regionId");
        signals = List.copyOf(signals);
        // Type and confidence are either both present or both empty, so a known cell always has a
        // confidence.
        if (environmentType.isPresent() != confidence.isPresent()) {
            throw new IllegalArgumentException("Primary environment and confidence must be present together");
        }
        // A cell with a region id must be eligible; an ineligible cell may still carry a type, but
        // never a region.
        if (regionId.isPresent() && !regionEligible) {
            throw new IllegalArgumentException("A published region requires eligible membership");
        }
    }

    /// Whether a primary environment type is present.
    public boolean known() {
        return environmentType.isPresent();
    }

    /**
     * Builds a cell with no type, confidence, region or signals that is also ineligible, which
     * passes both checks above.
     */
    public static EnvironmentRegionCell unknown(ResourceKey<Level> dimension, ChunkPos chunk) {
        return new EnvironmentRegionCell(dimension, chunk, Optional.empty(), OptionalDouble.empty(),
                Optional.empty(), false, List.of());
    }
}
