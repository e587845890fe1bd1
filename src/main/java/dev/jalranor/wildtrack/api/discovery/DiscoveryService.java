/*
 * Declares server-side access to recorded discoveries. Callers can check one location, list a
 * subject's snapshots, run a location query over the discovered set, and subscribe a listener.
 */
package dev.jalranor.wildtrack.api.discovery;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.query.LocationQuery;
import dev.jalranor.wildtrack.api.query.LocationQueryResult;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Access to recorded discoveries.
 */
public interface DiscoveryService {

    /**
     * A location is identified by subject, dimension and LocationId together.
     */
    boolean isDiscovered(
            DiscoverySubject subject,
            ResourceKey<Level> dimension,
            LocationId identity
    );

    List<LocationSnapshot> snapshots(DiscoverySubject subject);

    /**
     * Takes a ServerLevel, so this query runs on the server, unlike the client-side lookup
     * service.
     */
    LocationQueryResult queryDiscovered(DiscoverySubject subject, ServerLevel level, LocationQuery query);

    /**
     * The returned subscription's close() declares no checked exception, so it fits a
     * try-with-resources block without a catch.
     */
    DiscoverySubscription listen(DiscoveryListener listener);
}
