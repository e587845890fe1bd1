package dev.jalranor.wildtrack.api.placement;

/**
 * Being functional lets the factories return preferences as lambdas.
 */
@FunctionalInterface
public interface PlacementPreference {
	/**
	 * Preference scores use {@code [0.0, 1.0]} and represent fit for the requested subject; a present
	 * value must never be used merely because every preference input was unavailable.
	 */
	PlacementPreferenceEvaluation evaluate(PlacementContext context);
}
