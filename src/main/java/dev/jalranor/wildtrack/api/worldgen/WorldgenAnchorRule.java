/*
 * Defines an anchor rule by id and salt, with a grid spacing and a separation measured in chunks.
 */
package dev.jalranor.wildtrack.api.worldgen;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record WorldgenAnchorRule(Identifier id, long salt, int spacingChunks, int separationChunks) {

    public WorldgenAnchorRule {
        Objects.requireNonNull(id, "id");
        if (spacingChunks < 2) {
            throw new IllegalArgumentException(
                    "Worldgen anchor spacing must be at least two chunks");
        }
        // Separation may range from 0 to spacing - 1. For spacing 8 that allows 0 to 7, and the
        // smallest spacing, 2, allows only 0 or 1.
        if (separationChunks < 0 || separationChunks >= spacingChunks) {
            throw new IllegalArgumentException(
                    "Worldgen anchor separation must be within the spacing");
        }
    }
}
