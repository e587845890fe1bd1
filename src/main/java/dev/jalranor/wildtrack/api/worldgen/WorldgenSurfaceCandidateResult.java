/*
 * Reports a surface candidate search: how many pattern points existed, how many were sampled, the
 * candidates found, the chunks that were missing and whether the heightmap was unsupported.
 */
package dev.jalranor.wildtrack.api.worldgen;

import dev.jalranor.wildtrack.api.placement.PlacementQuery;

import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public record WorldgenSurfaceCandidateResult(int totalPatternPoints,
        int sampledPoints,
        List<PlacementQuery> candidates,
        Set<ChunkPos> missingChunks,
        boolean unsupportedHeightmap) {

    public WorldgenSurfaceCandidateResult {
        candidates = List.copyOf(candidates);
        missingChunks = Set.copyOf(missingChunks);
        // Counts must nest as candidates <= sampled <= total, with a total of at least 1. For
        // example, 10 total, 8 sampled and 3 candidates passes.
        if (totalPatternPoints < 1
                || sampledPoints < 0
                || sampledPoints > totalPatternPoints
                || candidates.size() > sampledPoints) {
            throw new IllegalArgumentException("Surface candidate result counts are inconsistent");
        }
    }

    /**
     * True only when every point was sampled, no chunk was missing and the heightmap was
     * supported. 10 of 10 sampled with one missing chunk is still incomplete.
     */
    public boolean complete() {
        return sampledPoints == totalPatternPoints
                && missingChunks.isEmpty()
                && !unsupportedHeightmap;
    }
}
