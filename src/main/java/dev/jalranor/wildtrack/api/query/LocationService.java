package dev.jalranor.wildtrack.api.query;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Read contract for semantic location discovery.
 */
public interface LocationService {
    /** Runs a bounded query for matching location snapshots. */
    LocationQueryResult query(ServerLevel level, LocationQuery query);

    /**
     * Reports geometry coverage for the requested area; unsupported unless overridden.
     */
    default LocationCoverageReport observeAvailable(ServerLevel level, LocationCoverageQuery query) {
        // Returns UNSUPPORTED with zero counts; callers should check the status rather than read
        // zero examined chunks as an empty area.
        return LocationCoverageReport.unsupported();
    }

    /** Returns the snapshot for the identifier, or empty if it is unknown. */
    Optional<LocationSnapshot> findById(ServerLevel level, LocationId id);
}
