/*
 * Builds placement conditions that test one number against an inclusive range and report the
 * result as a leaf evaluation with a readable detail string. The number is either the query
 * block's Y or a value read from the context's terrain profile. Each public factory checks its
 * bounds once when called, then returns a lambda that runs for each context. Terrain-backed
 * factories share terrainRange, which turns a missing profile into UNKNOWN instead of a failure.
 * Every PASS or FAIL verdict comes from rangeEvaluation, and every identifier sits under the
 * "wildtrack" namespace with a "terrain/" path prefix.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;
import dev.jalranor.wildtrack.api.terrain.TerrainProfile;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryResult;

import java.util.Objects;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.Identifier;

/** Terrain predicates for placement policies. */
public final class TerrainConditions {
    /**
     * Namespace used by every identifier that id() builds.
     */
    private static final String NAMESPACE = "wildtrack";

    /**
     * Not instantiable; callers use only the static factories.
     */
    private TerrainConditions() {}

    /** Passes when the query position's integer Y is within the inclusive range. */
    public static Condition<PlacementContext> positionYBetween(int minimumInclusive, int maximumInclusive) {
        // A reversed range could never pass, so it is rejected when the condition is built rather
        // than silently failing every evaluation.
        if (minimumInclusive > maximumInclusive) {
            throw new IllegalArgumentException("Minimum Y cannot exceed maximum Y");
        }
        // Built once per condition and captured by the lambda, not rebuilt on each evaluation.
        Identifier id = id("position_y_between");
        return context -> {
            // Integer block Y, widened to double in rangeEvaluation; with a range of 60..80, a
            // blockY of 64 gives PASS and 81 gives FAIL.
            int value = context.query().blockY();
            return rangeEvaluation(id, "position Y", value, minimumInclusive, maximumInclusive);
        };
    }

    /** Passes when the terrain profile's surface height is within the inclusive range. */
    public static Condition<PlacementContext> surfaceHeightBetween(int minimumInclusive, int maximumInclusive) {
        // Checks the ints here for a specific message; terrainRange then checks them again as
        // doubles, which are always finite.
        if (minimumInclusive > maximumInclusive) {
            throw new IllegalArgumentException("Minimum surface height cannot exceed maximum surface height");
        }
        return terrainRange(
                id("surface_height_between"),
                "surface height",
                TerrainProfile::surfaceY,
                minimumInclusive,
                maximumInclusive
        );
    }

    /** Passes when a profile slope in degrees is within the inclusive range. */
    public static Condition<PlacementContext> slopeBetween(double minimumInclusive, double maximumInclusive) {
        // Bounds are checked inside terrainRange: NaN, infinite, or reversed bounds throw
        // IllegalArgumentException.
        return terrainRange(
                id("slope_between"),
                "slope",
                TerrainProfile::slopeDegrees,
                minimumInclusive,
                maximumInclusive
        );
    }

    /** Passes when profile roughness is within the inclusive range. */
    public static Condition<PlacementContext> roughnessBetween(double minimumInclusive, double maximumInclusive) {
        return terrainRange(id("roughness_between"), "roughness", TerrainProfile::roughness, minimumInclusive, maximumInclusive);
    }

    /** Passes when profile curvature is within the inclusive range. */
    public static Condition<PlacementContext> curvatureBetween(double minimumInclusive, double maximumInclusive) {
        return terrainRange(id("curvature_between"), "curvature", TerrainProfile::curvature, minimumInclusive, maximumInclusive);
    }

    /** Passes when profile relative elevation is within the inclusive range. */
    public static Condition<PlacementContext> relativeElevationBetween(double minimumInclusive, double maximumInclusive) {
        return terrainRange(
                id("relative_elevation_between"),
                "relative elevation",
                TerrainProfile::relativeElevation,
                minimumInclusive,
                maximumInclusive
        );
    }

    private static Condition<PlacementContext> terrainRange(
            Identifier id,
            String measurement,
            ToDoubleFunction<TerrainProfile> extractor,
            double minimumInclusive,
            double maximumInclusive
    ) {
        // The extractor and the range are rejected at build time, so a bad argument fails at the
        // factory call rather than at the first evaluation.
        Objects.requireNonNull(extractor, "extractor");
        validateRange(minimumInclusive, maximumInclusive);
        return context -> {
            Objects.requireNonNull(context, "context");
            TerrainQueryResult result = context.terrain();
            // A missing profile yields UNKNOWN, with the query status and the number of missing
            // chunks, so absent terrain data is kept apart from a real out-of-range value.
            if (result.profile().isEmpty()) {
                return ConditionEvaluation.leaf(
                        id,
                        ConditionVerdict.UNKNOWN,
                        measurement + " unavailable: status=" + result.status()
                                + " missingChunks=" + result.missingChunks().size()
                );
            }
            // The profile was found present just above, so orElseThrow does not throw here.
            double value = extractor.applyAsDouble(result.profile().orElseThrow());
            return rangeEvaluation(id, measurement, value, minimumInclusive, maximumInclusive);
        };
    }

    private static ConditionEvaluation rangeEvaluation(
            Identifier id,
            String measurement,
            double value,
            double minimumInclusive,
            double maximumInclusive
    ) {
        // Both ends are inclusive: with 0..30, a slope of exactly 30.0 passes and 30.01 fails; a
        // NaN value fails both comparisons and gives FAIL.
        boolean passed = value >= minimumInclusive && value <= maximumInclusive;
        // Detail reads, for example, "slope=12.5 required=0.0..30.0".
        return ConditionEvaluation.leaf(
                id,
                passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                measurement + "=" + value + " required=" + minimumInclusive + ".." + maximumInclusive
        );
    }

    private static void validateRange(double minimumInclusive, double maximumInclusive) {
        // Double.isFinite rejects NaN and both infinities before the ordering check.
        if (!Double.isFinite(minimumInclusive) || !Double.isFinite(maximumInclusive) || minimumInclusive > maximumInclusive) {
            throw new IllegalArgumentException("Terrain range must be finite and ordered");
        }
    }

    private static Identifier id(String path) {
        // For example, id("slope_between") gives wildtrack:terrain/slope_between.
        return Identifier.fromNamespaceAndPath(NAMESPACE, "terrain/" + path);
    }
}
