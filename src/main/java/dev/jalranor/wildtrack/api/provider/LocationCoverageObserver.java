package dev.jalranor.wildtrack.api.provider;

import dev.jalranor.wildtrack.api.query.LocationCoverageQuery;
import dev.jalranor.wildtrack.api.query.LocationCoverageReport;

import net.minecraft.server.level.ServerLevel;

/** Optional source-owned description of the area a source covers. */
@FunctionalInterface
public interface LocationCoverageObserver {
    /** Returns the coverage available for the query. */
    LocationCoverageReport observeAvailable(ServerLevel level, LocationCoverageQuery query);
}
