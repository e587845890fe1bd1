/*
 * Defines an immutable discovery policy: its id, scope, location selector, distance metric, and
 * the distance and confidence thresholds.
 */
package dev.jalranor.wildtrack.api.discovery;

import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Immutable threshold and selection policy.
 */
public record DiscoveryPolicy(
        Identifier id,
        DiscoveryScope scope,
        LocationSelector selector,
        double enterDistance,
        double leaveDistance,
        DistanceMetric distanceMetric,
        double minimumConfidence
) {

    /**
     * The constructor validates every threshold when the record is built, so code that holds a
     * policy never has to check them again.
     */
    public DiscoveryPolicy {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(scope, "scope");
        Objects.requireNonNull(selector, "selector");
        Objects.requireNonNull(distanceMetric, "distanceMetric");
        // NaN and infinity both fail isFinite. An enter distance of 0 is allowed, but -1 throws.
        if (!Double.isFinite(enterDistance) || enterDistance < 0.0D) {
            throw new IllegalArgumentException("Invalid enter distance");
        }
        // The leave distance is checked against the enter distance that was already validated.
        // With enter 16, a leave of 16 or 24 passes and a leave of 12 throws.
        if (!Double.isFinite(leaveDistance) || leaveDistance < enterDistance) {
            throw new IllegalArgumentException("Leave distance must be at least enter distance");
        }
        // The minimum confidence must be a finite fraction from 0 to 1 inclusive. For example,
        // 0.75 passes and 1.5 throws.
        if (!Double.isFinite(minimumConfidence) || minimumConfidence < 0.0D || minimumConfidence > 1.0D) {
            throw new IllegalArgumentException("Invalid discovery confidence");
        }
    }
}
