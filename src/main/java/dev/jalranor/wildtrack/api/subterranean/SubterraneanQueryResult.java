/*
 * Pairs a query status with an optional profile, and the constructor ties the two together so
 * callers can trust that the status matches the presence of a profile. The factories build the
 * only two combinations the rule accepts.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;
import java.util.Optional;

public record SubterraneanQueryResult(
    SubterraneanQueryStatus status,
    Optional<SubterraneanProfile> profile
) {
    public SubterraneanQueryResult {
        Objects.requireNonNull(status, "status");
        profile = Objects.requireNonNull(profile, "profile");
        // A profile must be present exactly when the status is AVAILABLE. INSUFFICIENT_DATA with a
        // profile, or AVAILABLE without one, is refused.
        if ((status == SubterraneanQueryStatus.AVAILABLE) != profile.isPresent()) {
            throw new IllegalArgumentException("Available results must contain exactly one profile");
        }
    }

    public static SubterraneanQueryResult available(SubterraneanProfile profile) {
        return new SubterraneanQueryResult(SubterraneanQueryStatus.AVAILABLE, Optional.of(profile));
    }

    public static SubterraneanQueryResult insufficientData() {
        return new SubterraneanQueryResult(SubterraneanQueryStatus.INSUFFICIENT_DATA, Optional.empty());
    }
}
