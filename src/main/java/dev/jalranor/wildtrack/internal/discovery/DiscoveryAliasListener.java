/*
 * Callback invoked when a subject's discovery at a location id is dropped by a remap or loses its
 * snapshot. NONE ignores these calls and is the service's default.
 */
package dev.jalranor.wildtrack.internal.discovery;

import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.LocationId;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

@FunctionalInterface
interface DiscoveryAliasListener {
    DiscoveryAliasListener NONE = (subject, dimension, alias) -> {};

    void removed(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId alias);
}
