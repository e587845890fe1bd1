/*
 * Builds a placement condition that finds classifications for one environment type in the
 * placement context and compares their highest confidence against a fixed threshold. The factory
 * checks its inputs once, and the returned lambda runs for each context and yields a single leaf
 * evaluation of PASS, FAIL or UNKNOWN.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;

import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

public final class ClassificationConditions {
    private ClassificationConditions() {
    }

    /**
     * Passes when any classification for the environment type has confidence at or
     * above the requested threshold.
     */
    public static Condition<PlacementContext> confidenceAtLeast(
            Identifier environmentType,
            double minimumConfidence
    ) {
        Objects.requireNonNull(environmentType, "environmentType");
        // The threshold is checked when the condition is built, so a NaN, infinite or out-of-range
        // value throws here and not on every evaluation. The edges 0.0 and 1.0 are themselves
        // accepted.
        if (!Double.isFinite(minimumConfidence)
                || minimumConfidence < 0.0
                || minimumConfidence > 1.0) {
            throw new IllegalArgumentException("Minimum confidence must be between zero and one");
        }
        Identifier id = Identifier.fromNamespaceAndPath(
                "wildtrack",
                "classification/confidence_at_least"
        );
        return context -> {
            Objects.requireNonNull(context, "context");
            // Takes the maximum over every classification of the requested type whose confidence
            // is present, and entries without a confidence add nothing. For example, confidences
            // 0.4 and 0.7 for the same type give 0.7.
            OptionalDouble highest = context.classifications().classifications()
                    .stream()
                    .filter(value -> value.environmentType().equals(environmentType))
                    .flatMapToDouble(value -> value.confidence()
                            .stream())
                    .max();
            // No classification of the type, or none that carries a confidence, yields UNKNOWN
            // rather than FAIL.
            if (highest.isEmpty()) {
                return ConditionEvaluation.leaf(
                        id,
                        ConditionVerdict.UNKNOWN,
                        "classification unavailable for " + environmentType
                );
            }
            // The comparison is inclusive: with a minimum of 0.7, a highest confidence of exactly
            // 0.7 passes.
            boolean passed = highest.getAsDouble() >= minimumConfidence;
            return ConditionEvaluation.leaf(
                    id,
                    passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                    "classification=" + environmentType
                            + " confidence=" + highest.getAsDouble()
                            + " minimum=" + minimumConfidence
            );
        };
    }
}
