/*
 * Holds one discovery occurrence: what happened, to which subject, which player set it off, under
 * which policy id, and at which location snapshot.
 */
package dev.jalranor.wildtrack.api.discovery;

import dev.jalranor.wildtrack.api.location.LocationSnapshot;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.Identifier;

/**
 * One semantic discovery occurrence.
 */
public record DiscoveryEvent(
        DiscoveryEventType type,
        DiscoverySubject subject,
        UUID triggeringPlayer,
        Identifier policyId,
        LocationSnapshot location
) {

    /**
     * The compact constructor runs before the fields are assigned, so an event with any null
     * component can never be built.
     */
    public DiscoveryEvent {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(subject, "subject");
        Objects.requireNonNull(triggeringPlayer, "triggeringPlayer");
        Objects.requireNonNull(policyId, "policyId");
        Objects.requireNonNull(location, "location");
    }
}
