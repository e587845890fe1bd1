/*
 * Carries an unmodifiable copy of the matched snapshots, the query status and how many candidates
 * were examined.
 */
package dev.jalranor.wildtrack.api.query;

import dev.jalranor.wildtrack.api.location.LocationSnapshot;

import java.util.List;
import java.util.Objects;

/** Immutable query result. */
public record LocationQueryResult(
        List<LocationSnapshot> locations,
        QueryStatus status,
        int examinedCandidates) {

    public LocationQueryResult {
        locations = List.copyOf(locations);
        Objects.requireNonNull(status, "status");
        // Every returned location counts as examined; e.g. 3 locations with 2 examined candidates
        // is rejected, while zero of each is valid.
        if (examinedCandidates < locations.size()) {
            throw new IllegalArgumentException(
                    "Examined candidates cannot be smaller than result count");
        }
    }
}
