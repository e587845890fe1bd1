/*
 * Wraps a non-null identifier naming a kind of location; toString gives the identifier's text.
 */
package dev.jalranor.wildtrack.api.location;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record LocationTypeId(Identifier value) {
    public LocationTypeId {
        Objects.requireNonNull(value, "value");
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
