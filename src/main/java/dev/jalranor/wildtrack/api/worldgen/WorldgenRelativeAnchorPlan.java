/*
 * Records an anchor placed relative to an origin anchor, naming both rules, both chunks and the
 * distance in chunks between them.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

public record WorldgenRelativeAnchorPlan(Identifier ruleId, Identifier originRuleId,
        ChunkPos originChunk, ChunkPos anchorChunk, int distanceChunks) {

    public WorldgenRelativeAnchorPlan {
        Objects.requireNonNull(ruleId, "ruleId");
        Objects.requireNonNull(originRuleId, "originRuleId");
        Objects.requireNonNull(originChunk, "originChunk");
        Objects.requireNonNull(anchorChunk, "anchorChunk");
        // Distance must be at least one chunk, the same lower bound WorldgenRelativeAnchorRule
        // sets for its minimum.
        if (distanceChunks < 1) {
            throw new IllegalArgumentException("Relative anchor distance must be positive");
        }
    }

    /**
     * True only for the relative anchor's chunk; the origin chunk does not match.
     */
    public boolean contains(ChunkPos chunk) {
        return anchorChunk.equals(chunk);
    }
}
