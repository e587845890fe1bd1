/*
 * Defines a relative anchor rule by id and salt, with an inclusive distance range in chunks.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record WorldgenRelativeAnchorRule(Identifier id, long salt, int minimumDistanceChunks,
        int maximumDistanceChunks) {

    public static final int MAXIMUM_DISTANCE_CHUNKS = 128;

    public WorldgenRelativeAnchorRule {
        Objects.requireNonNull(id, "id");
        // Accepts 1 <= minimum <= maximum <= 128. For example, 4 to 4 fixes the distance, while 0
        // to 10 or 20 to 10 is rejected.
        if (minimumDistanceChunks < 1
                || maximumDistanceChunks < minimumDistanceChunks
                || maximumDistanceChunks > MAXIMUM_DISTANCE_CHUNKS) {
            throw new IllegalArgumentException(
                    "Relative worldgen distance must be between 1 and " + MAXIMUM_DISTANCE_CHUNKS + " chunks");
        }
    }
}
