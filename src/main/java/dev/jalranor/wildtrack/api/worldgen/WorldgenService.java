/*
 * Provides worldgen snapshots and anchor planning. capture builds a context from a request, the
 * plan methods pick anchor chunks from rules or from an origin plan, and prepared looks up a
 * context for a dimension and chunk, if there is one. Automatic capabilities are requested per
 * source id and read back as one set.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public interface WorldgenService {

    WorldgenContext capture(WorldgenRequest request);

    WorldgenAnchorPlan planAnchor(WorldgenAnchorRequest request);

    List<WorldgenAnchorPlan> planAnchorsAround(WorldgenAnchorRequest request, int regionRadius);

    WorldgenRelativeAnchorPlan planRelativeAnchor(WorldgenRelativeAnchorRequest request);

    void requestAutomaticCapabilities(Identifier sourceId, Set<WorldgenCapability> capabilities);

    Set<WorldgenCapability> automaticCapabilities();

    Optional<WorldgenContext> prepared(ResourceKey<Level> dimension, ChunkPos chunk);
}
