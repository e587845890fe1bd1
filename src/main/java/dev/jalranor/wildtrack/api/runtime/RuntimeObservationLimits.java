/*
 * Caps that bound how many leases may exist, globally and per owner, how large and long a demand
 * may be, and how many chunks may be active.
 */
package dev.jalranor.wildtrack.api.runtime;

public record RuntimeObservationLimits(
        int maximumLeases,
        int maximumLeasesPerOwner,
        int maximumRadius,
        int maximumDurationTicks,
        int maximumActiveChunks
) {
    public RuntimeObservationLimits {
        // The radius limit may be zero, but each count and duration limit must be at least 1.
        if (
                maximumLeases < 1
                        || maximumLeasesPerOwner < 1
                        || maximumRadius < 0
                        || maximumDurationTicks < 1
                        || maximumActiveChunks < 1
        ) {
            throw new IllegalArgumentException("Runtime observation limits must be positive");
        }
        // For example, a global limit of 4 with a per-owner limit of 5 is rejected, because no
        // owner could ever reach 5.
        if (maximumLeasesPerOwner > maximumLeases) {
            throw new IllegalArgumentException("Per-owner lease limit cannot exceed the global limit");
        }
    }
}
