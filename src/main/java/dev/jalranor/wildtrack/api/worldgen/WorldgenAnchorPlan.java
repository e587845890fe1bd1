/*
 * Records the single anchor chunk chosen for an anchor rule within one region, identified by the
 * region coordinates.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;

public record WorldgenAnchorPlan(Identifier ruleId, int regionX, int regionZ, ChunkPos anchorChunk) {

    public WorldgenAnchorPlan {
        Objects.requireNonNull(ruleId, "ruleId");
        Objects.requireNonNull(anchorChunk, "anchorChunk");
    }

    /**
     * True only for the anchor chunk itself, compared by ChunkPos equality.
     */
    public boolean contains(ChunkPos chunk) {
        return anchorChunk.equals(chunk);
    }
}
