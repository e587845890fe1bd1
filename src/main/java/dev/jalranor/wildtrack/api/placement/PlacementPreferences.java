/*
 * Builds a preference whose score is the weighted mean of its child preferences' scores, nesting
 * each child evaluation under the combined result in list order. If any child cannot be scored,
 * the combined result is unavailable too.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

public final class PlacementPreferences {
	private PlacementPreferences() {
	}

	public static PlacementPreference weightedAverage(Identifier id, List<WeightedPlacementPreference> preferences) {
		Objects.requireNonNull(id, "id");
		// Copying detaches the built preference from later changes to the caller's list.
		List<WeightedPlacementPreference> retained = List.copyOf(preferences);
		if (retained.isEmpty()) {
			throw new IllegalArgumentException("Weighted preference list cannot be empty");
		}
		// The weight total is fixed when the preference is built, and each evaluation divides by
		// it. It is summed in the loop's order, so scores of 1.0 give exactly 1.0.
		double weightTotal = retained.stream().mapToDouble(WeightedPlacementPreference::weight).reduce(0.0, Double::sum);
		// A sum that overflows to infinity or comes out NaN is rejected when the preference is
		// built, not during evaluation.
		if (!Double.isFinite(weightTotal)) {
			throw new IllegalArgumentException("Combined preference weight must be finite");
		}
		return context -> {
			List<PlacementPreferenceEvaluation> children = new ArrayList<>(retained.size());
			double weightedScore = 0.0;
			// Children are evaluated in list order. With weights 2 and 1 and scores 0.5 and 1.0,
			// the sum is 0.5*2 + 1.0*1 = 2.0, divided by the total 3 gives about 0.667.
			for (WeightedPlacementPreference entry : retained) {
				PlacementPreferenceEvaluation child = Objects.requireNonNull(entry.preference().evaluate(context), "preference evaluation");
				children.add(child);
				if (child.score().isEmpty()) {
					// The first child without a score stops the loop, so later children are never
					// evaluated and only the children seen so far are attached.
					return new PlacementPreferenceEvaluation(id, OptionalDouble.empty(), "weighted average unavailable", children);
				}
				weightedScore += child.score().getAsDouble() * entry.weight();
			}
			double score = weightedScore / weightTotal;
			return new PlacementPreferenceEvaluation(id, OptionalDouble.of(score), "weighted average=" + score, children);
		};
	}
}
