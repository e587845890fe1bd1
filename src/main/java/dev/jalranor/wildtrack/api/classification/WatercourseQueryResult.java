/*
 * Answer to a watercourse lookup: a status, a non-negative revision, and a fragment that is
 * present exactly when the status is DETECTED.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.Objects;
import java.util.Optional;

public record WatercourseQueryResult(
        WatercourseQueryStatus status,
        long revision,
        Optional<WatercourseFragment> fragment) {

    public WatercourseQueryResult {
        Objects.requireNonNull(status, "status");
        fragment = Objects.requireNonNull(fragment, "fragment");
        if (revision < 0L) {
            throw new IllegalArgumentException("Watercourse revision cannot be negative");
        }
        // A fragment with NO_WATERCOURSE or UNKNOWN throws, and so does DETECTED without a
        // fragment.
        if ((status == WatercourseQueryStatus.DETECTED) != fragment.isPresent()) {
            throw new IllegalArgumentException("Only a detected watercourse may contain a fragment");
        }
    }

    /**
     * Uses revision 0, UNKNOWN status and no fragment.
     */
    public static WatercourseQueryResult unknown() {
        return new WatercourseQueryResult(WatercourseQueryStatus.UNKNOWN, 0L, Optional.empty());
    }
}
