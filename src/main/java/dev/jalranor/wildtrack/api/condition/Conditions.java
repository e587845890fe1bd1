/*
 * Builds Condition instances that return a fixed leaf, test a predicate, or combine children with
 * all, any or not. Composites evaluate every child in list order, keep each child's evaluation in
 * the resulting tree, and derive their own verdict by tri-state rules in which UNKNOWN gives way
 * only to a decisive child. Child lists are checked and copied when the condition is built, so
 * later changes to the caller's list do not affect it.
 */
package dev.jalranor.wildtrack.api.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** Composition constructors preserving explicit tri-state data gaps. */
public final class Conditions {
    private Conditions() {
    }

    /**
     * Arguments are checked at build time; the returned condition ignores its context, even a null
     * one, and always yields the same leaf.
     */
    public static <C> Condition<C> fixed(Identifier id, ConditionVerdict verdict, String explanation) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(explanation, "explanation");
        return context -> ConditionEvaluation.leaf(id, verdict, explanation);
    }

    public static <C> Condition<C> predicate(
            Identifier id,
            Predicate<? super C> predicate,
            String passedExplanation,
            String failedExplanation
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(predicate, "predicate");
        Objects.requireNonNull(passedExplanation, "passedExplanation");
        Objects.requireNonNull(failedExplanation, "failedExplanation");
        // Unlike fixed, evaluation rejects a null context before the predicate runs, and a
        // predicate can only produce PASS or FAIL, never UNKNOWN.
        return context -> {
            Objects.requireNonNull(context, "context");
            boolean passed = predicate.test(context);
            return ConditionEvaluation.leaf(
                    id,
                    passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                    passed ? passedExplanation : failedExplanation
            );
        };
    }

    public static <C> Condition<C> all(Identifier id, List<? extends Condition<C>> conditions) {
        List<Condition<C>> children = copyConditions(conditions);
        Objects.requireNonNull(id, "id");
        return context -> {
            List<ConditionEvaluation> evaluations = evaluateAll(children, context);
            ConditionVerdict verdict;
            // FAIL outranks UNKNOWN: children PASS, UNKNOWN, FAIL give FAIL, while PASS, UNKNOWN
            // give UNKNOWN. Every child has already been evaluated, so there is no short-circuit.
            if (evaluations.stream().anyMatch(value -> value.verdict() == ConditionVerdict.FAIL)) {
                verdict = ConditionVerdict.FAIL;
            } else if (evaluations.stream().anyMatch(value -> value.verdict() == ConditionVerdict.UNKNOWN)) {
                verdict = ConditionVerdict.UNKNOWN;
            } else {
                verdict = ConditionVerdict.PASS;
            }

            String explanation = switch (verdict) {
                case PASS -> "all conditions passed";
                case FAIL -> "at least one condition failed";
                case UNKNOWN -> "no condition failed, but some data is unavailable";
            };
            return new ConditionEvaluation(id, verdict, explanation, evaluations);
        };
    }

    public static <C> Condition<C> any(Identifier id, List<? extends Condition<C>> conditions) {
        List<Condition<C>> children = copyConditions(conditions);
        Objects.requireNonNull(id, "id");
        return context -> {
            List<ConditionEvaluation> evaluations = evaluateAll(children, context);
            ConditionVerdict verdict;
            // This mirrors all: any PASS wins, so UNKNOWN, PASS gives PASS; UNKNOWN, FAIL gives
            // UNKNOWN; and only an all-FAIL list gives FAIL.
            if (evaluations.stream().anyMatch(value -> value.verdict() == ConditionVerdict.PASS)) {
                verdict = ConditionVerdict.PASS;
            } else if (evaluations.stream().anyMatch(value -> value.verdict() == ConditionVerdict.UNKNOWN)) {
                verdict = ConditionVerdict.UNKNOWN;
            } else {
                verdict = ConditionVerdict.FAIL;
            }

            String explanation = switch (verdict) {
                case PASS -> "at least one condition passed";
                case FAIL -> "all conditions failed";
                case UNKNOWN -> "no condition passed, but some data is unavailable";
            };
            return new ConditionEvaluation(id, verdict, explanation, evaluations);
        };
    }

    public static <C> Condition<C> not(Identifier id, Condition<C> condition) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(condition, "condition");
        return context -> {
            // The child evaluation is kept as the sole child so the tree shows what was negated;
            // negated() leaves UNKNOWN as UNKNOWN.
            ConditionEvaluation child = condition.evaluate(context);
            ConditionVerdict verdict = child.verdict().negated();
            return new ConditionEvaluation(
                    id,
                    verdict,
                    verdict == ConditionVerdict.UNKNOWN
                            ? "condition cannot be negated because its data is unavailable"
                            : "condition result was negated",
                    List.of(child)
            );
        };
    }

    private static <C> List<Condition<C>> copyConditions(List<? extends Condition<C>> conditions) {
        Objects.requireNonNull(conditions, "conditions");
        // Empty lists are rejected so all and any never return a vacuous verdict, which would
        // otherwise be PASS for all and FAIL for any.
        if (conditions.isEmpty()) {
            throw new IllegalArgumentException("A composite condition requires at least one child");
        }
        List<Condition<C>> copy = new ArrayList<>(conditions.size());
        for (Condition<C> condition : conditions) {
            copy.add(Objects.requireNonNull(condition, "condition"));
        }
        return List.copyOf(copy);
    }

    private static <C> List<ConditionEvaluation> evaluateAll(List<Condition<C>> conditions, C context) {
        Objects.requireNonNull(context, "context");
        List<ConditionEvaluation> evaluations = new ArrayList<>(conditions.size());
        for (Condition<C> condition : conditions) {
            // A child that returns a null evaluation throws here instead of leaving a null node in
            // the tree.
            evaluations.add(Objects.requireNonNull(condition.evaluate(context), "condition evaluation"));
        }
        return List.copyOf(evaluations);
    }
}
