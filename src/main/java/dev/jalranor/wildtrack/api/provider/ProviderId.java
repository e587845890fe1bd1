/*
 * Wraps a non-null identifier naming a provider; toString gives the identifier's own text.
 */
package dev.jalranor.wildtrack.api.provider;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record ProviderId(Identifier value) {
    public ProviderId {
        Objects.requireNonNull(value, "value");
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
