/*
 * Immutable result of a connected-water search in one dimension, holding its chunks with a
 * revision for each chunk, completeness, open frontier, a truncation flag, and mean width and
 * confidence. The constructor copies the collections and rejects inconsistent combinations.
 */
package dev.jalranor.wildtrack.api.classification;

import dev.jalranor.wildtrack.api.knowledge.Completeness;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Connected proven water discovered within an explicit query budget.
 */
public record WatercourseRegion(
        ResourceKey<Level> dimension,
        Set<ChunkPos> chunks,
        Map<ChunkPos, Long> revisions,
        Completeness completeness,
        Set<WatercourseFrontier> frontier,
        boolean truncated,
        double meanWidthBlocks,
        double meanConfidence
) {
    public WatercourseRegion {
        Objects.requireNonNull(dimension, "dimension");
        chunks = Set.copyOf(chunks);
        revisions = Map.copyOf(revisions);
        Objects.requireNonNull(completeness, "completeness");
        frontier = Set.copyOf(frontier);
        // At least one chunk is required, and the revision keys must equal the chunk set exactly,
        // so extra revisions fail just as missing ones do.
        if (chunks.isEmpty() || !revisions.keySet().equals(chunks)) {
            throw new IllegalArgumentException("Every watercourse chunk requires a revision");
        }
        if (!Double.isFinite(meanWidthBlocks) || meanWidthBlocks <= 0.0D ||
                !Double.isFinite(meanConfidence) || meanConfidence < 0.0D ||
                meanConfidence > 1.0D) {
            throw new IllegalArgumentException("Watercourse region measurements are invalid");
        }
        // Only COMPLETE is constrained; other completeness values may carry a frontier or
        // truncation.
        if (completeness == Completeness.COMPLETE && (!frontier.isEmpty() || truncated)) {
            throw new IllegalArgumentException("A complete watercourse cannot have an unresolved frontier");
        }
    }
}
