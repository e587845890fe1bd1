/*
 * Package-private helpers shared by the placement condition factories: an UNKNOWN leaf for
 * unavailable data, an inclusive range check that yields PASS or FAIL, and validation of range
 * bounds.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;

import net.minecraft.resources.Identifier;

final class PlacementConditionSupport {
    private PlacementConditionSupport() {
    }

    /**
     * status is taken as Object and rendered through string concatenation, so any status type can
     * be reported.
     */
    static ConditionEvaluation unavailable(
            Identifier id,
            String domain,
            Object status,
            int missingChunks
    ) {
        return ConditionEvaluation.leaf(
                id,
                ConditionVerdict.UNKNOWN,
                domain + " unavailable: status=" + status
                        + " missingChunks=" + missingChunks
        );
    }

    static ConditionEvaluation range(
            Identifier id,
            String measurement,
            double value,
            double minimumInclusive,
            double maximumInclusive
    ) {
        // Both ends are inclusive, and a NaN value fails because every comparison with NaN is
        // false.
        boolean passed = value >= minimumInclusive && value <= maximumInclusive;
        return ConditionEvaluation.leaf(
                id,
                passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                measurement + "=" + value
                        + " required=" + minimumInclusive + ".." + maximumInclusive
        );
    }

    /**
     * Equal bounds are allowed and accept exactly one value. NaN or infinite bounds, and a minimum
     * above the maximum, are rejected.
     */
    static void validateRange(double minimumInclusive, double maximumInclusive) {
        if (!Double.isFinite(minimumInclusive)
                || !Double.isFinite(maximumInclusive)
                || minimumInclusive > maximumInclusive) {
            throw new IllegalArgumentException(
                    "Condition range must be finite and ordered"
            );
        }
    }
}
