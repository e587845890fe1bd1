/*
 * Builds placement conditions from the context's watercourse query result and maps its three
 * statuses to verdicts. DETECTED can pass, NO_WATERCOURSE fails, and UNKNOWN stays UNKNOWN, so an
 * unavailable observation is never treated as absence. The two threshold factories share
 * measured(), which reads either confidence or approximate width from the detected fragment and
 * passes when the value is at least the minimum. Thresholds are checked once, when the condition
 * is built.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.classification.WatercourseFragment;
import dev.jalranor.wildtrack.api.classification.WatercourseQueryResult;
import dev.jalranor.wildtrack.api.classification.WatercourseQueryStatus;
import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Predicates over optional watercourse observations. */
public final class WatercourseConditions {
    private WatercourseConditions() {}

    /** Unknown when the watercourse observation has not been supplied. */
    public static Condition<PlacementContext> detected() {
        return context -> {
            Objects.requireNonNull(context, "context");
            WatercourseQueryStatus status = context.watercourse().status();
            Identifier id = id("detected");
            // A switch expression over the enum must cover every status, so adding a status stops
            // this from compiling until a case is added.
            return switch (status) {
                case DETECTED -> ConditionEvaluation.leaf(id, ConditionVerdict.PASS, "watercourse status=" + status);
                case NO_WATERCOURSE -> ConditionEvaluation.leaf(id, ConditionVerdict.FAIL, "watercourse status=" + status);
                case UNKNOWN -> ConditionEvaluation.leaf(id, ConditionVerdict.UNKNOWN, "watercourse status=" + status);
            };
        };
    }

    /** Requires an observed watercourse with at least the given confidence; the minimum must be within 0.0..1.0. */
    public static Condition<PlacementContext> minimumConfidence(double minimum) {
        // Confidence minimums are capped at 1.0: 0.8 is accepted, while 1.2 or -0.1 throws.
        validateMinimum(minimum, "confidence", 1.0D);
        return measured("minimum_confidence", minimum, true);
    }

    /** Requires an observed watercourse with at least the specified approximate width. */
    public static Condition<PlacementContext> minimumWidth(double minimumBlocks) {
        // Infinity as the cap means any finite non-negative width is accepted; isFinite still
        // rejects an infinite minimum.
        validateMinimum(minimumBlocks, "width", Double.POSITIVE_INFINITY);
        return measured("minimum_width", minimumBlocks, false);
    }

    /**
     * The confidence flag picks which fragment field is compared and which label appears in the
     * detail.
     */
    private static Condition<PlacementContext> measured(String path, double minimum, boolean confidence) {
        return context -> {
            Objects.requireNonNull(context, "context");
            WatercourseQueryResult result = context.watercourse();
            // UNKNOWN is checked first so an unavailable observation is never reported as FAIL.
            if (result.status() == WatercourseQueryStatus.UNKNOWN) {
                return ConditionEvaluation.leaf(id(path), ConditionVerdict.UNKNOWN, "watercourse observation is unavailable");
            }
            if (result.status() == WatercourseQueryStatus.NO_WATERCOURSE) {
                return ConditionEvaluation.leaf(id(path), ConditionVerdict.FAIL, "no watercourse was detected");
            }
            // Only DETECTED reaches this line; if a detected result has no fragment, orElseThrow
            // throws NoSuchElementException.
            WatercourseFragment fragment = result.fragment().orElseThrow();
            double actual = confidence ? fragment.confidence() : fragment.approximateWidthBlocks();
            // The test is at least the minimum: a minimum width of 2.0 passes a width of 2.0 and
            // fails 1.9.
            return ConditionEvaluation.leaf(
                    id(path),
                    actual >= minimum ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                    (confidence ? "watercourse confidence=" : "watercourse width=") + actual + " minimum=" + minimum
            );
        };
    }

    private static void validateMinimum(double value, String name, double maximum) {
        // NaN, infinities, negatives and values above the cap all throw.
        if (!Double.isFinite(value) || value < 0.0D || value > maximum) {
            throw new IllegalArgumentException("Minimum watercourse " + name + " is invalid");
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wildtrack", "watercourse/" + path);
    }
}
