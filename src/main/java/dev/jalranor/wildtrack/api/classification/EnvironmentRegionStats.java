/*
 * Counts of observations, regions and dirty groups reported by the region service; none of them
 * may be negative.
 */
package dev.jalranor.wildtrack.api.classification;

public record EnvironmentRegionStats(int observations, int regions, int dirtyGroups) {

    public EnvironmentRegionStats {
        if (observations < 0 || regions < 0 || dirtyGroups < 0) {
            throw new IllegalArgumentException("Environment region counters cannot be negative");
        }
    }
}
