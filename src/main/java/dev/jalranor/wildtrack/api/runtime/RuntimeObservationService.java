/*
 * Lets callers read the limits, request a lease for a demand, and renew, look up or cancel an
 * existing lease by its id.
 */
package dev.jalranor.wildtrack.api.runtime;

import java.util.Optional;
import java.util.UUID;

public interface RuntimeObservationService {
    RuntimeObservationLimits limits();

    RuntimeObservationLease request(RuntimeObservationDemand demand);

    Optional<RuntimeObservationLease> renew(UUID leaseId, int durationTicks);

    Optional<RuntimeObservationLease> lease(UUID leaseId);

    boolean cancel(UUID leaseId);
}
