/*
 * One classifier's verdict on an environment type, holding an optional confidence, an explanation
 * and named numeric evidence. An empty confidence marks the verdict as unavailable, not as low.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.Map;
import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

public record EnvironmentClassification(
        Identifier classifierId,
        Identifier environmentType,
        OptionalDouble confidence,
        String explanation,
        Map<String, Double> evidence) {

    public EnvironmentClassification {
        Objects.requireNonNull(classifierId, "classifierId");
        Objects.requireNonNull(environmentType, "environmentType");
        confidence = Objects.requireNonNull(confidence, "confidence");
        Objects.requireNonNull(explanation, "explanation");
        // Map.copyOf makes the evidence immutable and itself rejects null names or values.
        evidence = Map.copyOf(evidence);
        // A present confidence must be finite and within 0 to 1 inclusive; NaN fails isFinite, so
        // it is rejected too.
        if (confidence.isPresent()
                && (!Double.isFinite(confidence.getAsDouble())
                || confidence.getAsDouble() < 0.0D
                || confidence.getAsDouble() > 1.0D)) {
            throw new IllegalArgumentException("Classification confidence must be between zero and one");
        }
        evidence.forEach((name, value) -> {
            Objects.requireNonNull(name, "evidence name");
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Classification evidence must be finite");
            }
        });
    }

    /**
     * Builds a verdict with no confidence and no evidence, which available reports as false and
     * which ranking places after every available verdict.
     */
    public static EnvironmentClassification unknown(Identifier classifierId, Identifier environmentType, String explanation) {
        return new EnvironmentClassification(
                classifierId,
                environmentType,
                OptionalDouble.empty(),
                explanation,
                Map.of());
    }

    public boolean available() {
        return confidence.isPresent();
    }
}
