/*
 * Pairs an identified condition with a preference and a policy for unknown verdicts, so that a
 * candidate can be judged and scored in one call.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record PlacementRule(
	Identifier id,
	Condition<PlacementContext> condition,
	PlacementPreference preference,
	UnknownPlacementPolicy unknownPolicy
) {
	public PlacementRule {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(condition, "condition");
		Objects.requireNonNull(preference, "preference");
		Objects.requireNonNull(unknownPolicy, "unknownPolicy");
	}

	/**
	 * The condition and the preference both read the same context, and candidateIndex is passed
	 * through unchecked.
	 */
	public PlacementCandidateAssessment assess(int candidateIndex, PlacementContext context) {
		Objects.requireNonNull(context, "context");
		return new PlacementCandidateAssessment(
			candidateIndex,
			context.query(),
			PlacementDecision.from(condition.evaluate(context), unknownPolicy),
			preference.evaluate(context)
		);
	}
}
