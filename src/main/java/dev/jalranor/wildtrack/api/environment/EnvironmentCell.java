/*
 * Holds one surface sample: a height, a biome id and that biome's tags.
 */
package dev.jalranor.wildtrack.api.environment;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

public record EnvironmentCell(int surfaceY, Identifier biomeId, Set<Identifier> biomeTags) {

    public EnvironmentCell {
        Objects.requireNonNull(biomeId, "biomeId");
        // Set.copyOf makes an unmodifiable copy and throws on a null set or null elements, so
        // later changes to the caller's set cannot reach this cell.
        biomeTags = Set.copyOf(biomeTags);
    }
}
