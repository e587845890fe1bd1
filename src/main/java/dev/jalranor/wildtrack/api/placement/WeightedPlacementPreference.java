/*
 * Pairs a placement preference with the weight it carries.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.Objects;

/** Positive-weight placement preference. */
public record WeightedPlacementPreference(double weight, PlacementPreference preference) {
    public WeightedPlacementPreference {
        Objects.requireNonNull(preference, "preference");
        // Zero, negative, NaN and infinite weights throw, so every stored weight is strictly
        // positive.
        if (!Double.isFinite(weight) || weight <= 0.0D) {
            throw new IllegalArgumentException("Preference weight must be finite and positive");
        }
    }
}
