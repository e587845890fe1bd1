/*
 * Holds one preference's outcome as a tree node: id, optional score, explanation text and the
 * child evaluations it was built from. An empty score marks a preference that could not be judged;
 * leaf and unknown build childless nodes of each kind.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

public record PlacementPreferenceEvaluation(
	Identifier preferenceId,
	OptionalDouble score,
	String explanation,
	List<PlacementPreferenceEvaluation> children
) {
	public PlacementPreferenceEvaluation {
		Objects.requireNonNull(preferenceId, "preferenceId");
		score = Objects.requireNonNull(score, "score");
		Objects.requireNonNull(explanation, "explanation");
		// List.copyOf makes the children immutable and throws on a null list or a null element.
		children = List.copyOf(children);
		// Only a present score is checked: NaN and infinities fail isFinite, and 1.2 or -0.1 fall
		// outside the range, so each throws. Exactly 0.0 and 1.0 are allowed.
		if (score.isPresent() && (!Double.isFinite(score.getAsDouble()) || score.getAsDouble() < 0.0 || score.getAsDouble() > 1.0)) {
			throw new IllegalArgumentException("Preference score must be finite and between zero and one");
		}
	}

	public static PlacementPreferenceEvaluation leaf(Identifier id, double score, String explanation) {
		return new PlacementPreferenceEvaluation(id, OptionalDouble.of(score), explanation, List.of());
	}

	public static PlacementPreferenceEvaluation unknown(Identifier id, String explanation) {
		return new PlacementPreferenceEvaluation(id, OptionalDouble.empty(), explanation, List.of());
	}

	public boolean available() {
		return score.isPresent();
	}
}
