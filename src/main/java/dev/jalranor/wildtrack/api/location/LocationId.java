/*
 * Wraps a non-null identifier as a location identity; toString gives the identifier's own text.
 */
package dev.jalranor.wildtrack.api.location;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record LocationId(Identifier value) {
    public LocationId {
        Objects.requireNonNull(value, "value");
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
