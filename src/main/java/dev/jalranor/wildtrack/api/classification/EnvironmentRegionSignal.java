/*
 * One candidate environment type observed for a region cell. Its confidence must be finite and
 * between zero and one inclusive, so NaN and 1.5 are both rejected.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record EnvironmentRegionSignal(Identifier environmentType, double confidence) {

    public EnvironmentRegionSignal {
        Objects.requireNonNull(environmentType, "environmentType");
        if (!Double.isFinite(confidence) || confidence < 0.0D || confidence > 1.0D) {
            throw new IllegalArgumentException("Environment confidence must be between zero and one");
        }
    }
}
