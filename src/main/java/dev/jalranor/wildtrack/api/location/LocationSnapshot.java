/*
 * Implements LocationView as a record that holds one location's data, rejecting null parts and
 * freezing its tag set.
 */
package dev.jalranor.wildtrack.api.location;

import dev.jalranor.wildtrack.api.metadata.MetadataView;
import dev.jalranor.wildtrack.api.provider.ProviderId;
import dev.jalranor.wildtrack.api.spatial.SpatialGeometry;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record LocationSnapshot(
        LocationId id,
        LocationTypeId type,
        ProviderId provider,
        ResourceKey<Level> dimension,
        BlockPos anchor,
        Optional<BlockPos> center,
        SpatialGeometry geometry,
        Set<Identifier> tags,
        MetadataView metadata
) implements LocationView {
    public LocationSnapshot {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(anchor, "anchor");
        // The Optional itself must not be null; a location without a center passes
        // Optional.empty().
        center = Objects.requireNonNull(center, "center");
        Objects.requireNonNull(geometry, "geometry");
        // Set.copyOf makes an unmodifiable copy and throws on a null set or null elements, so
        // later changes to the caller's set do not reach the snapshot.
        tags = Set.copyOf(tags);
        Objects.requireNonNull(metadata, "metadata");
    }
}
