/*
 * Immutable per-chunk summary of how many boundary cells each horizontal face shares with its
 * neighbour, plus the faces whose neighbour is absent. The constructor copies both collections and
 * checks that every face has a non-negative count, so the two query methods can read the map
 * without null checks.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record SubterraneanConnectivity(
    ResourceKey<Level> dimension,
    ChunkPos chunkPosition,
    long revision,
    Map<HorizontalFace, Integer> overlappingCells,
    Set<HorizontalFace> missingNeighbors
) {
    public SubterraneanConnectivity {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunkPosition, "chunkPosition");
        // Map.copyOf and Set.copyOf detach the record from the caller's collections and throw on
        // null keys or values, so later changes to the inputs cannot reach it.
        overlappingCells = Map.copyOf(overlappingCells);
        missingNeighbors = Set.copyOf(missingNeighbors);
        // Every constant of HorizontalFace must have an entry, which means connectedNeighborCount
        // can rely on a full map rather than treating an absent face as zero.
        for (HorizontalFace face : HorizontalFace.values()) {
            if (!overlappingCells.containsKey(face) || overlappingCells.get(face) < 0) {
                throw new IllegalArgumentException("Every face needs a non-negative overlap count");
            }
        }
    }

    /**
     * Counts faces whose overlap is positive, so counts of 3, 0, 1 and 0 give 2.
     */
    public int connectedNeighborCount() {
        return (int) overlappingCells.values().stream()
            .filter(count -> count > 0)
            .count();
    }

    public boolean completeNeighborhood() {
        return missingNeighbors.isEmpty();
    }
}
