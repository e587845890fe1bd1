/*
 * Holds a coverage status with counts of examined and unavailable chunks and references.
 * Construction checks that counts are non-negative, that each unavailable count never exceeds its
 * examined count, and that AVAILABLE reports nothing unavailable.
 */
package dev.jalranor.wildtrack.api.query;

import java.util.Objects;

/** Aggregate geometry-coverage counts; not a semantic location result. */
public record LocationCoverageReport(
        LocationCoverageStatus status,
        int examinedChunks,
        int unavailableChunks,
        int examinedReferences,
        int unavailableReferences) {

    public LocationCoverageReport {
        Objects.requireNonNull(status, "status");
        // Each unavailable count is a subset of its examined count; e.g. 5 examined chunks with 6
        // unavailable is rejected.
        if (examinedChunks < 0
                || unavailableChunks < 0
                || unavailableChunks > examinedChunks
                || examinedReferences < 0
                || unavailableReferences < 0
                || unavailableReferences > examinedReferences) {
            throw new IllegalArgumentException("Invalid coverage counts");
        }
        if (status == LocationCoverageStatus.AVAILABLE
                && (unavailableChunks > 0 || unavailableReferences > 0)) {
            throw new IllegalArgumentException("Available coverage cannot contain unresolved data");
        }
    }

    /**
     * An all-zero report passes validation because only AVAILABLE restricts the unavailable
     * counts; the default LocationService.observeAvailable returns it.
     */
    public static LocationCoverageReport unsupported() {
        return new LocationCoverageReport(LocationCoverageStatus.UNSUPPORTED, 0, 0, 0, 0);
    }
}
