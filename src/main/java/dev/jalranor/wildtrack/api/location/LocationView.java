/*
 * Read access to a location's identity, placement, shape and descriptive data; LocationSnapshot is
 * one implementation.
 */
package dev.jalranor.wildtrack.api.location;

import dev.jalranor.wildtrack.api.metadata.MetadataView;
import dev.jalranor.wildtrack.api.provider.ProviderId;
import dev.jalranor.wildtrack.api.spatial.SpatialGeometry;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LocationView {
    LocationId id();

    LocationTypeId type();

    ProviderId provider();

    ResourceKey<Level> dimension();

    BlockPos anchor();

    /**
     * Unlike anchor, this may be empty, so callers must handle locations that have no center.
     */
    Optional<BlockPos> center();

    SpatialGeometry geometry();

    Set<Identifier> tags();

    MetadataView metadata();
}
