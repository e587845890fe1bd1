/*
 * Builds a PlacementContext for a query and runs conditions and preferences against it, either for
 * one query or across a list of candidates. query is the only abstract method, and every default
 * routes through it.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public interface PlacementService {
	PlacementContext query(PlacementQuery query);

	/**
	 * Each call builds a fresh context through query.
	 */
	default ConditionEvaluation evaluate(PlacementQuery query, Condition<PlacementContext> condition) {
		Objects.requireNonNull(condition, "condition");
		return condition.evaluate(query(query));
	}

	default PlacementDecision decide(PlacementQuery query, Condition<PlacementContext> condition, UnknownPlacementPolicy unknownPolicy) {
		return PlacementDecision.from(evaluate(query, condition), unknownPolicy);
	}

	default PlacementBatchResult evaluateBatch(
		List<PlacementQuery> candidates,
		Condition<PlacementContext> condition,
		int maximumEvaluations
	) {
		Objects.requireNonNull(candidates, "candidates");
		Objects.requireNonNull(condition, "condition");
		// The cap must lie between 1 and PlacementBatchResult.MAXIMUM_EVALUATIONS.
		if (maximumEvaluations < 1 || maximumEvaluations > PlacementBatchResult.MAXIMUM_EVALUATIONS) {
			throw new IllegalArgumentException("Maximum evaluations must be between 1 and 4096");
		}
		// Only the first count candidates are evaluated: with 10 candidates and a cap of 4,
		// indices 0 to 3 run, while the result still records the total of 10.
		int count = Math.min(candidates.size(), maximumEvaluations);
		List<PlacementCandidateEvaluation> evaluations = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			// A null candidate throws partway through, and the evaluations already made are
			// discarded.
			PlacementQuery candidate = Objects.requireNonNull(candidates.get(index), "candidate");
			evaluations.add(new PlacementCandidateEvaluation(index, candidate, evaluate(candidate, condition)));
		}
		return new PlacementBatchResult(candidates.size(), evaluations);
	}

	default PlacementAssessmentBatch assessBatch(
		List<PlacementQuery> candidates,
		Condition<PlacementContext> condition,
		PlacementPreference preference,
		UnknownPlacementPolicy unknownPolicy,
		int maximumEvaluations
	) {
		Objects.requireNonNull(candidates, "candidates");
		Objects.requireNonNull(condition, "condition");
		Objects.requireNonNull(preference, "preference");
		Objects.requireNonNull(unknownPolicy, "unknownPolicy");
		if (maximumEvaluations < 1 || maximumEvaluations > PlacementBatchResult.MAXIMUM_EVALUATIONS) {
			throw new IllegalArgumentException("Maximum evaluations must be between 1 and 4096");
		}
		int count = Math.min(candidates.size(), maximumEvaluations);
		List<PlacementCandidateAssessment> assessments = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			PlacementQuery candidate = Objects.requireNonNull(candidates.get(index), "candidate");
			// One context per candidate feeds both the condition and the preference, so the
			// evidence is gathered once rather than twice.
			PlacementContext context = query(candidate);
			PlacementDecision decision = PlacementDecision.from(condition.evaluate(context), unknownPolicy);
			PlacementPreferenceEvaluation preferenceEvaluation = preference.evaluate(context);
			assessments.add(new PlacementCandidateAssessment(index, candidate, decision, preferenceEvaluation));
		}
		return new PlacementAssessmentBatch(candidates.size(), assessments);
	}

	default PlacementAssessmentBatch assessBatch(
		List<PlacementQuery> candidates,
		PlacementRule rule,
		int maximumEvaluations
	) {
		Objects.requireNonNull(rule, "rule");
		// Unpacks the rule's condition, preference and policy, but the rule's id is not passed on.
		return assessBatch(candidates, rule.condition(), rule.preference(), rule.unknownPolicy(), maximumEvaluations);
	}
}
