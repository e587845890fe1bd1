/*
 * Builds placement conditions over the surface profile a PlacementContext returns, each as a
 * lambda run later against a context. Material checks use surfacePredicate to compare the center
 * column's ground or top material by exact block id or by tag. Coverage and canopy checks use
 * surfaceRange to test one number from the profile against bounds. When the query produced no
 * profile, both helpers answer unavailable with the surface status and missing-chunk count.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;
import dev.jalranor.wildtrack.api.surface.SurfaceProfile;
import dev.jalranor.wildtrack.api.surface.SurfaceQueryResult;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.Identifier;

public final class SurfaceConditions {
    private SurfaceConditions() {
    }

    /**
     * Only the center column's ground material is tested, and the block id must be equal. The
     * requirement text is built once here and reused in every evaluation's detail.
     */
    public static Condition<PlacementContext> groundBlock(Identifier blockId) {
        Objects.requireNonNull(blockId, "blockId");
        return surfacePredicate(id("ground_block"), "ground block=" + blockId, profile -> profile.center().groundMaterial().blockId().equals(blockId));
    }

    public static Condition<PlacementContext> groundTag(Identifier tagId) {
        Objects.requireNonNull(tagId, "tagId");
        return surfacePredicate(id("ground_tag"), "ground tag=" + tagId, profile -> profile.center().groundMaterial().hasTag(tagId));
    }

    /**
     * Reads topMaterial instead of groundMaterial; otherwise it works like groundBlock, and topTag
     * works like groundTag.
     */
    public static Condition<PlacementContext> topBlock(Identifier blockId) {
        Objects.requireNonNull(blockId, "blockId");
        return surfacePredicate(id("top_block"), "top block=" + blockId, profile -> profile.center().topMaterial().blockId().equals(blockId));
    }

    public static Condition<PlacementContext> topTag(Identifier tagId) {
        Objects.requireNonNull(tagId, "tagId");
        return surfacePredicate(id("top_tag"), "top tag=" + tagId, profile -> profile.center().topMaterial().hasTag(tagId));
    }

    /**
     * Each range factory sends its bounds through validateRange when the factory is called, not
     * when the condition is evaluated.
     */
    public static Condition<PlacementContext> canopyCoverageBetween(double minimum, double maximum) {
        return surfaceRange(id("canopy_coverage_between"), "canopy coverage", SurfaceProfile::canopyCoverage, minimum, maximum);
    }

    public static Condition<PlacementContext> canopyGapBetween(double minimum, double maximum) {
        return surfaceRange(id("canopy_gap_between"), "canopy gap", SurfaceProfile::canopyGapFraction, minimum, maximum);
    }

    public static Condition<PlacementContext> plantCoverageBetween(double minimum, double maximum) {
        return surfaceRange(id("plant_coverage_between"), "plant coverage", SurfaceProfile::plantCoverage, minimum, maximum);
    }

    public static Condition<PlacementContext> woodCoverageBetween(double minimum, double maximum) {
        return surfaceRange(id("wood_coverage_between"), "wood coverage", SurfaceProfile::woodCoverage, minimum, maximum);
    }

    public static Condition<PlacementContext> fluidCoverageBetween(double minimum, double maximum) {
        return surfaceRange(id("fluid_coverage_between"), "fluid coverage", SurfaceProfile::fluidCoverage, minimum, maximum);
    }

    public static Condition<PlacementContext> waterCoverageBetween(double minimum, double maximum) {
        return surfaceRange(id("water_coverage_between"), "water coverage", SurfaceProfile::waterCoverage, minimum, maximum);
    }

    public static Condition<PlacementContext> averageCanopyDepthBetween(double minimum, double maximum) {
        return surfaceRange(id("canopy_depth_between"), "average canopy depth", SurfaceProfile::averageCanopyDepth, minimum, maximum);
    }

    /**
     * A missing profile returns before the predicate runs, so the predicate only ever receives a
     * present profile.
     */
    private static Condition<PlacementContext> surfacePredicate(Identifier identifier, String requirement, Predicate<SurfaceProfile> predicate) {
        return context -> {
            Objects.requireNonNull(context, "context");
            SurfaceQueryResult result = context.surface();
            if (result.profile().isEmpty()) {
                return PlacementConditionSupport.unavailable(identifier, "surface", result.status(), result.missingChunks().size());
            }
            boolean passed = predicate.test(result.profile().orElseThrow());
            return ConditionEvaluation.leaf(identifier, passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL, requirement + " matched=" + passed);
        };
    }

    /**
     * Handles a missing profile the same way as surfacePredicate, but hands the extracted value to
     * PlacementConditionSupport.range, which produces the evaluation and its detail.
     */
    private static Condition<PlacementContext> surfaceRange(
            Identifier identifier,
            String measurement,
            ToDoubleFunction<SurfaceProfile> extractor,
            double minimum,
            double maximum
    ) {
        PlacementConditionSupport.validateRange(minimum, maximum);
        return context -> {
            Objects.requireNonNull(context, "context");
            SurfaceQueryResult result = context.surface();
            if (result.profile().isEmpty()) {
                return PlacementConditionSupport.unavailable(identifier, "surface", result.status(), result.missingChunks().size());
            }
            return PlacementConditionSupport.range(identifier, measurement, extractor.applyAsDouble(result.profile().orElseThrow()), minimum, maximum);
        };
    }

    /**
     * Identifiers become wildtrack:surface/ plus the path, so groundBlock's identifier equals
     * StandardPlacementConditionDefinitions.GROUND_BLOCK.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wildtrack", "surface/" + path);
    }
}
