/*
 * Sink through which an analyzer publishes an observation or invalidates a location by id.
 */
package dev.jalranor.wildtrack.api.observation;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.provider.LocationObservation;

public interface ObservationOutput {
    void publish(LocationObservation observation);

    void invalidate(LocationId id);
}
