/*
 * Turns a condition evaluation into an accept, reject or defer disposition, keeping the evaluation
 * alongside it. PASS and FAIL map directly, and the caller's policy is consulted only for UNKNOWN.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;

import java.util.Objects;

public record PlacementDecision(PlacementDisposition disposition, ConditionEvaluation evaluation) {
	public PlacementDecision {
		Objects.requireNonNull(disposition, "disposition");
		Objects.requireNonNull(evaluation, "evaluation");
	}

	public static PlacementDecision from(ConditionEvaluation evaluation, UnknownPlacementPolicy unknownPolicy) {
		Objects.requireNonNull(evaluation, "evaluation");
		Objects.requireNonNull(unknownPolicy, "unknownPolicy");
		PlacementDisposition disposition = switch (evaluation.verdict()) {
			case PASS -> PlacementDisposition.ACCEPT;
			case FAIL -> PlacementDisposition.REJECT;
			// The policy matters only here, for example UNKNOWN with DEFER gives DEFER.
			case UNKNOWN -> switch (unknownPolicy) {
				case ACCEPT -> PlacementDisposition.ACCEPT;
				case REJECT -> PlacementDisposition.REJECT;
				case DEFER -> PlacementDisposition.DEFER;
			};
		};
		return new PlacementDecision(disposition, evaluation);
	}

	public boolean accepted() {
		return disposition == PlacementDisposition.ACCEPT;
	}

	/**
	 * Reads the verdict, not the disposition, so an UNKNOWN accepted under an ACCEPT policy is
	 * accepted() but not conclusive().
	 */
	public boolean conclusive() {
		return evaluation.verdict() != ConditionVerdict.UNKNOWN;
	}
}
