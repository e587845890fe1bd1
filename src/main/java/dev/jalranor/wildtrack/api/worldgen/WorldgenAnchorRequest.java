/*
 * Carries the inputs for planning one anchor: the world seed, the dimension, the chunk being
 * considered and the rule to apply. None of the object fields may be null.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public record WorldgenAnchorRequest(long worldSeed, ResourceKey<Level> dimension,
        ChunkPos candidateChunk, WorldgenAnchorRule rule) {

    public WorldgenAnchorRequest {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(candidateChunk, "candidateChunk");
        Objects.requireNonNull(rule, "rule");
    }
}
