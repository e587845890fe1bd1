/*
 * Pairs a generated id with the demand it grants and the tick at which it expires; the expiry must
 * be at least 1.
 */
package dev.jalranor.wildtrack.api.runtime;

import java.util.Objects;
import java.util.UUID;

public record RuntimeObservationLease(UUID id, RuntimeObservationDemand demand, long expiresAtTick) {
    public RuntimeObservationLease {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(demand, "demand");
        if (expiresAtTick < 1L) {
            throw new IllegalArgumentException("Lease expiry must be positive");
        }
    }
}
