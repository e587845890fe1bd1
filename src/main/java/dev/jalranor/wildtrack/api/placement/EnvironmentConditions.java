/*
 * Builds placement conditions over the environment profile attached to a placement context. Biome
 * and biome-tag checks go through environmentPredicate. Numeric profile measurements go through
 * environmentRange, which hands bound validation and the inclusive comparison to
 * PlacementConditionSupport. On both paths a query that produced no profile gives UNKNOWN, with
 * the query status and the number of missing chunks; otherwise the condition yields a single PASS
 * or FAIL leaf.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;
import dev.jalranor.wildtrack.api.environment.EnvironmentProfile;
import dev.jalranor.wildtrack.api.environment.EnvironmentQueryResult;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.Identifier;

/**
 * Environment condition factories for placement.
 */
public final class EnvironmentConditions {
    private EnvironmentConditions() {
    }

    public static Condition<PlacementContext> biome(Identifier biomeId) {
        // A single biome is treated as a one-element set, so it shares anyBiome's identifier and
        // description format.
        return anyBiome(Set.of(Objects.requireNonNull(biomeId, "biomeId")));
    }

    public static Condition<PlacementContext> anyBiome(Set<Identifier> biomeIds) {
        // Set.copyOf snapshots the caller's set, so later changes to that set do not reach the
        // condition, and it rejects a null set or null elements. An empty set is refused because
        // it could never match.
        Set<Identifier> accepted = Set.copyOf(biomeIds);
        if (accepted.isEmpty()) {
            throw new IllegalArgumentException(
                    "At least one biome identifier is required"
            );
        }
        return environmentPredicate(
                id("biome"),
                "biome in " + accepted,
                profile -> accepted.contains(profile.biomeId())
        );
    }

    public static Condition<PlacementContext> biomeTag(Identifier tagId) {
        Objects.requireNonNull(tagId, "tagId");
        return environmentPredicate(
                id("biome_tag"),
                "biome tag=" + tagId,
                profile -> profile.hasBiomeTag(tagId)
        );
    }

    public static Condition<PlacementContext> biomeBoundaryStrengthBetween(
            double minimumInclusive,
            double maximumInclusive
    ) {
        return environmentRange(
                id("biome_boundary_strength_between"),
                "biome boundary strength",
                EnvironmentProfile::biomeBoundaryStrength,
                minimumInclusive,
                maximumInclusive
        );
    }

    public static Condition<PlacementContext> elevationRangeBetween(
            double minimumInclusive,
            double maximumInclusive
    ) {
        return environmentRange(
                id("elevation_range_between"),
                "environment elevation range",
                EnvironmentProfile::elevationRange,
                minimumInclusive,
                maximumInclusive
        );
    }

    private static Condition<PlacementContext> environmentPredicate(
            Identifier id,
            String requirement,
            Predicate<EnvironmentProfile> predicate
    ) {
        return context -> {
            Objects.requireNonNull(context, "context");
            EnvironmentQueryResult result = context.environment();
            // The predicate is only called after this check, so it never has to handle a missing
            // profile.
            if (result.profile().isEmpty()) {
                return PlacementConditionSupport.unavailable(
                        id,
                        "environment",
                        result.status(),
                        result.missingChunks().size()
                );
            }
            EnvironmentProfile profile = result.profile().orElseThrow();
            boolean passed = predicate.test(profile);
            // The description always includes the actual biome id and the matched flag, even for
            // tag checks.
            return ConditionEvaluation.leaf(
                    id,
                    passed
                    ? ConditionVerdict.PASS
                    : ConditionVerdict.FAIL,
                    requirement + " actualBiome=" + profile.biomeId()
                            + " matched=" + passed
            );
        };
    }

    private static Condition<PlacementContext> environmentRange(
            Identifier id,
            String measurement,
            ToDoubleFunction<EnvironmentProfile> extractor,
            double minimumInclusive,
            double maximumInclusive
    ) {
        // Validation runs once at build time, so bad bounds throw from the factory method and not
        // during evaluation.
        PlacementConditionSupport.validateRange(minimumInclusive, maximumInclusive);
        return context -> {
            Objects.requireNonNull(context, "context");
            EnvironmentQueryResult result = context.environment();
            if (result.profile().isEmpty()) {
                return PlacementConditionSupport.unavailable(
                        id,
                        "environment",
                        result.status(),
                        result.missingChunks().size()
                );
            }
            // For example, bounds 0.2..0.8 pass a measured value of 0.8 and fail a value of 0.81.
            return PlacementConditionSupport.range(
                    id,
                    measurement,
                    extractor.applyAsDouble(result.profile().orElseThrow()),
                    minimumInclusive,
                    maximumInclusive
            );
        };
    }

    /**
     * Every environment condition id sits under the environment/ path of the wildtrack namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(
                "wildtrack",
                "environment/" + path
        );
    }
}
