/*
 * Builds placement conditions from the subterranean data a PlacementContext exposes, each returned
 * as a lambda that is evaluated later against a context. Every condition except nearEntranceColumn
 * goes through withProfile, which yields an unavailable result when the subterranean query has no
 * profile. The shape-based conditions add withLargestShape on top, returning UNKNOWN when the
 * profile has no largest-void shape. nearEntranceColumn instead reads the context's
 * entrance-proximity result and can answer UNKNOWN when coverage is incomplete. Threshold
 * arguments are checked when a condition is built, not when it is evaluated.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;
import dev.jalranor.wildtrack.api.subterranean.EntranceProximityResult;
import dev.jalranor.wildtrack.api.subterranean.LargestVoidShape;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQueryResult;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.Identifier;

public final class SubterraneanConditions {
    private SubterraneanConditions() {
    }

    public static Condition<PlacementContext> caveCandidate() {
        return profilePredicate(id("cave_candidate"), "chunk has a cave candidate", SubterraneanProfile::hasCaveCandidate);
    }

    public static Condition<PlacementContext> entranceCandidate() {
        return profilePredicate(id("entrance_candidate"), "chunk has an entrance candidate", SubterraneanProfile::hasEntranceCandidate);
    }

    /**
     * Distances above 32 are rejected when the condition is built. At evaluation, a distance
     * larger than the query's sample radius gives UNKNOWN because entrances beyond the collected
     * area could not have been seen. For example, maximum 12 with radius 8 is UNKNOWN even if no
     * entrance was found.
     */
    public static Condition<PlacementContext> nearEntranceColumn(double maximumDistance) {
        if (!Double.isFinite(maximumDistance) || maximumDistance < 0.0D || maximumDistance > 32.0D) {
            throw new IllegalArgumentException("Entrance distance must be finite and between 0 and 32 blocks");
        }
        Identifier identifier = id("near_entrance_column");
        return context -> {
            Objects.requireNonNull(context, "context");
            if (maximumDistance > context.query().sampleRadius()) {
                return ConditionEvaluation.leaf(
                        identifier,
                        ConditionVerdict.UNKNOWN,
                        "requested entrance distance=" + maximumDistance + " exceeds collected radius=" + context.query().sampleRadius()
                );
            }
            EntranceProximityResult proximity = context.entranceProximity();
            // A found entrance within range passes even when proximity coverage is incomplete,
            // because a hit is proof on its own. For example, maximum 6 with the nearest entrance
            // at 4.5 passes, and the detail reports the coverage status.
            if (proximity.nearest().isPresent()
                    && proximity.nearest().orElseThrow().distance() <= maximumDistance) {
                return ConditionEvaluation.leaf(
                        identifier,
                        ConditionVerdict.PASS,
                        "nearest entrance column=" + proximity.nearest().orElseThrow().distance()
                                + " maximum=" + maximumDistance
                                + " coverage=" + proximity.status()
                );
            }
            // Reaching here means no entrance was found in range. That is a FAIL only when
            // proximity is exact; otherwise the unchecked chunks could still hold one, so the
            // verdict is UNKNOWN with the missing-chunk count.
            if (!proximity.exact()) {
                return ConditionEvaluation.leaf(
                        identifier,
                        ConditionVerdict.UNKNOWN,
                        "no entrance proven within " + maximumDistance + " blocks; missing chunks=" + proximity.missingChunks().size()
                );
            }
            return ConditionEvaluation.leaf(identifier, ConditionVerdict.FAIL, "no entrance column within " + maximumDistance + " blocks");
        };
    }

    /**
     * Because the comparison is >=, a minimum of 0 passes for any chunk that has a profile; only a
     * missing profile then produces a non-pass.
     */
    public static Condition<PlacementContext> largestVoidAtLeast(int minimumBlocks) {
        if (minimumBlocks < 0) {
            throw new IllegalArgumentException("Minimum void size cannot be negative");
        }
        Identifier identifier = id("largest_void_at_least");
        return withProfileCondition(
                identifier,
                profile -> profile.largestVoidBlocks() >= minimumBlocks,
                "largest void blocks at least " + minimumBlocks
        );
    }

    /**
     * Width and depth are capped at 16 and height at 4096, and all three must be at least 1. The
     * shape passes only if every axis meets its minimum: a minimum of 3x2x3 passes against 4x2x5
     * but fails against 4x1x5 because the height is short.
     */
    public static Condition<PlacementContext> largestVoidDimensionsAtLeast(
            int minimumWidth,
            int minimumHeight,
            int minimumDepth
    ) {
        if (minimumWidth < 1 || minimumWidth > 16 || minimumDepth < 1 || minimumDepth > 16
                || minimumHeight < 1 || minimumHeight > 4096) {
            throw new IllegalArgumentException("Largest void dimension minimums are out of range");
        }
        Identifier identifier = id("largest_void_dimensions_at_least");
        return context -> withLargestShape(context, identifier, shape -> {
            boolean passed = shape.widthBlocks() >= minimumWidth
                    && shape.heightBlocks() >= minimumHeight
                    && shape.depthBlocks() >= minimumDepth;
            return ConditionEvaluation.leaf(
                    identifier,
                    passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                    "largest void dimensions=" + shape.widthBlocks() + "x" + shape.heightBlocks() + "x"
                            + shape.depthBlocks()
                            + " minimum=" + minimumWidth + "x" + minimumHeight + "x" + minimumDepth
            );
        });
    }

    /**
     * The fill fraction comes from the largest-void shape, so a profile without a shape gives
     * UNKNOWN rather than a range result.
     */
    public static Condition<PlacementContext> largestVoidFillFractionBetween(double minimum, double maximum) {
        PlacementConditionSupport.validateRange(minimum, maximum);
        Identifier identifier = id("largest_void_fill_fraction_between");
        return context -> withLargestShape(context, identifier, shape ->
                PlacementConditionSupport.range(identifier, "largest void fill fraction", shape.fillFraction(), minimum, maximum));
    }

    /**
     * Passes when the flag equals expected, so passing false asks for a void that does not touch
     * the chunk boundary.
     */
    public static Condition<PlacementContext> largestVoidTouchesChunkBoundary(boolean expected) {
        return shapeFlag(id("largest_void_touches_chunk_boundary"), "largest void touches chunk boundary", LargestVoidShape::touchesChunkBoundary, expected);
    }

    public static Condition<PlacementContext> largestVoidTouchesSurface(boolean expected) {
        return shapeFlag(id("largest_void_touches_surface"), "largest void touches surface", LargestVoidShape::touchesSurface, expected);
    }

    /**
     * These four range checks read scalar fields of the profile directly and do not need a
     * largest-void shape, so they become unavailable only when the whole profile is missing.
     */
    public static Condition<PlacementContext> undergroundAirFractionBetween(double minimum, double maximum) {
        return profileRange(id("air_fraction_between"), "underground air fraction", SubterraneanProfile::undergroundAirFraction, minimum, maximum);
    }

    public static Condition<PlacementContext> deepAirFractionBetween(double minimum, double maximum) {
        return profileRange(id("deep_air_fraction_between"), "deep air fraction", SubterraneanProfile::deepAirFraction, minimum, maximum);
    }

    public static Condition<PlacementContext> undergroundFluidFractionBetween(double minimum, double maximum) {
        return profileRange(id("fluid_fraction_between"), "underground fluid fraction", SubterraneanProfile::undergroundFluidFraction, minimum, maximum);
    }

    public static Condition<PlacementContext> largestVoidShareBetween(double minimum, double maximum) {
        return profileRange(id("largest_void_share_between"), "largest void share", SubterraneanProfile::largestVoidShare, minimum, maximum);
    }

    /**
     * Bounds are checked here as non-negative, ordered integers, then widened to double for
     * profileRange, which runs validateRange on them as well.
     */
    public static Condition<PlacementContext> surfaceConnectedComponentsBetween(int minimum, int maximum) {
        if (minimum < 0 || minimum > maximum) {
            throw new IllegalArgumentException("Surface-connected component range must be non-negative and ordered");
        }
        return profileRange(id("surface_components_between"), "surface-connected components", SubterraneanProfile::surfaceConnectedComponents, minimum, maximum);
    }

    /**
     * Only reorders arguments for withProfileCondition; the detail text appends matched=true or
     * matched=false to the requirement string.
     */
    private static Condition<PlacementContext> profilePredicate(
            Identifier identifier,
            String requirement,
            Predicate<SubterraneanProfile> predicate
    ) {
        return withProfileCondition(identifier, predicate, requirement);
    }

    private static Condition<PlacementContext> withProfileCondition(
            Identifier identifier,
            Predicate<SubterraneanProfile> predicate,
            String requirement
    ) {
        return context -> withProfile(context, identifier, profile -> {
            boolean passed = predicate.test(profile);
            return ConditionEvaluation.leaf(
                    identifier,
                    passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                    requirement + " matched=" + passed
            );
        });
    }

    /**
     * Bounds are validated once at construction. Each evaluation extracts one number from the
     * profile and leaves the comparison and the detail text to PlacementConditionSupport.range.
     */
    private static Condition<PlacementContext> profileRange(
            Identifier identifier,
            String measurement,
            ToDoubleFunction<SubterraneanProfile> extractor,
            double minimum,
            double maximum
    ) {
        PlacementConditionSupport.validateRange(minimum, maximum);
        return context -> withProfile(context, identifier, profile ->
                PlacementConditionSupport.range(identifier, measurement, extractor.applyAsDouble(profile), minimum, maximum));
    }

    /**
     * The single gate for every profile-based check in this class: the evaluator runs only when a
     * profile is present. The unavailable result is given 0 as its missing-chunk count, whereas
     * the surface checks pass the query's own count.
     */
    private static ConditionEvaluation withProfile(
            PlacementContext context,
            Identifier identifier,
            Function<SubterraneanProfile, ConditionEvaluation> evaluator
    ) {
        Objects.requireNonNull(context, "context");
        SubterraneanQueryResult result = context.subterranean();
        if (result.profile().isEmpty()) {
            return PlacementConditionSupport.unavailable(identifier, "subterranean", result.status(), 0);
        }
        return evaluator.apply(result.profile().orElseThrow());
    }

    /**
     * The predicate's result is compared with expected rather than used directly as the verdict.
     */
    private static Condition<PlacementContext> shapeFlag(
            Identifier identifier,
            String measurement,
            Predicate<LargestVoidShape> extractor,
            boolean expected
    ) {
        return context -> withLargestShape(context, identifier, shape -> {
            boolean actual = extractor.test(shape);
            return ConditionEvaluation.leaf(
                    identifier,
                    actual == expected ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                    measurement + "=" + actual + " expected=" + expected
            );
        });
    }

    /**
     * Handles two kinds of absence: no profile gives withProfile's unavailable result, while a
     * profile without a largest-void shape gives UNKNOWN with its own message.
     */
    private static ConditionEvaluation withLargestShape(
            PlacementContext context,
            Identifier identifier,
            Function<LargestVoidShape, ConditionEvaluation> evaluator
    ) {
        return withProfile(context, identifier, profile -> profile.largestVoidShape()
                .map(evaluator)
                .orElseGet(() -> ConditionEvaluation.leaf(identifier, ConditionVerdict.UNKNOWN, "largest void shape is unavailable")));
    }

    /**
     * Identifiers become wildtrack:subterranean/ plus the path, so caveCandidate yields
     * wildtrack:subterranean/cave_candidate, matching
     * StandardPlacementConditionDefinitions.CAVE_CANDIDATE.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wildtrack", "subterranean/" + path);
    }
}
