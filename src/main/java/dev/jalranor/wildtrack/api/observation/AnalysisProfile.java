/*
 * Declares what an analyzer needs: the lowest stage it accepts, its cost grade, and which snapshot
 * data it reads. requiredCapabilities turns the three flags into a set, and
 * ChunkObservationSnapshot.supports checks that set against a snapshot.
 */
package dev.jalranor.wildtrack.api.observation;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public record AnalysisProfile(
        ObservationStage minimumStage,
        AnalysisComplexity complexity,
        boolean needsBlockStates,
        boolean needsBiomes,
        boolean needsHeightmaps
) {
    public AnalysisProfile {
        Objects.requireNonNull(minimumStage, "minimumStage");
        Objects.requireNonNull(complexity, "complexity");
        // A profile that requests no data is rejected, so requiredCapabilities never returns an
        // empty set.
        if (!needsBlockStates && !needsBiomes && !needsHeightmaps) {
            throw new IllegalArgumentException("An analyzer must request at least one snapshot capability");
        }
    }

    public Set<SnapshotCapability> requiredCapabilities() {
        EnumSet<SnapshotCapability> capabilities = EnumSet.noneOf(SnapshotCapability.class);
        if (needsBlockStates) {
            capabilities.add(SnapshotCapability.BLOCK_STATES);
        }
        if (needsBiomes) {
            capabilities.add(SnapshotCapability.BIOMES);
        }
        if (needsHeightmaps) {
            capabilities.add(SnapshotCapability.HEIGHTMAPS);
        }
        // Returns an unmodifiable set; for example, block states plus heightmaps gives
        // {BLOCK_STATES, HEIGHTMAPS}.
        return Set.copyOf(capabilities);
    }
}
