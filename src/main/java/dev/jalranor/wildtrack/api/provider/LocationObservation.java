/*
 * Immutable record of one location as a provider reports it, placing it in a dimension with an
 * anchor block, optional center and geometry, and carrying tags and metadata.
 */
package dev.jalranor.wildtrack.api.provider;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.metadata.MetadataView;
import dev.jalranor.wildtrack.api.spatial.SpatialGeometry;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record LocationObservation(
        LocationId id,
        LocationTypeId type,
        ResourceKey<Level> dimension,
        BlockPos anchor,
        Optional<BlockPos> center,
        SpatialGeometry geometry,
        Set<Identifier> tags,
        MetadataView metadata
) {
    /**
     * Every component must be non-null; center must be an Optional, which may be empty but may not
     * be null.
     */
    public LocationObservation {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(anchor, "anchor");
        center = Objects.requireNonNull(center, "center");
        Objects.requireNonNull(geometry, "geometry");
        // Set.copyOf makes an unmodifiable copy, so later changes to the caller's set do not show
        // here; it throws on a null set or null tag.
        tags = Set.copyOf(tags);
        Objects.requireNonNull(metadata, "metadata");
    }
}
