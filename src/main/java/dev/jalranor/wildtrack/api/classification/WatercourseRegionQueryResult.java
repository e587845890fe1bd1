/*
 * Pairs the watercourse status of an origin with an optional region.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.Objects;
import java.util.Optional;

/** Region plus the status of its origin. */
public record WatercourseRegionQueryResult(WatercourseQueryStatus status, Optional<WatercourseRegion> region) {
    public WatercourseRegionQueryResult {
        Objects.requireNonNull(status, "status");
        region = Objects.requireNonNull(region, "region");
        // The region must be present exactly when the status is DETECTED; any other status with a
        // region, or DETECTED without one, throws.
        if ((status == WatercourseQueryStatus.DETECTED) != region.isPresent()) {
            throw new IllegalArgumentException("Only a detected origin may contain a watercourse region");
        }
    }
}
