/*
 * Declares the client's read-only lookup of discovered locations. It offers one snapshot by
 * dimension and identity, the snapshots of one dimension, or snapshots with no dimension filter;
 * the Fabric Environment annotation marks it for the client side only.
 */
package dev.jalranor.wildtrack.api.discovery;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Read-only client-side view of discoveries.
 */
@Environment(EnvType.CLIENT)
public interface ClientDiscoveryService {

    /**
     * Returns an Optional, so a caller must handle the case where no snapshot comes back.
     */
    Optional<LocationSnapshot> find(ResourceKey<Level> dimension, LocationId identity);

    List<LocationSnapshot> snapshots(ResourceKey<Level> dimension);

    /**
     * Unlike the overload above, this takes no dimension and so applies no dimension filter.
     */
    List<LocationSnapshot> snapshots();
}
