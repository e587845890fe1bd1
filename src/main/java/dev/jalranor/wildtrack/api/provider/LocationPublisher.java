/*
 * Write side bound to one provider: adds or replaces observations, merges source locations into a
 * target, removes, or invalidates by id.
 */
package dev.jalranor.wildtrack.api.provider;

import dev.jalranor.wildtrack.api.location.LocationId;

import java.util.Set;

/** Write access for one registered provider. */
public interface LocationPublisher {
    ProviderId provider();

    void upsert(LocationObservation observation);

    void merge(LocationObservation targetObservation, Set<LocationId> sourceLocations);

    boolean remove(LocationId locationId);

    void invalidate(LocationId locationId);
}
