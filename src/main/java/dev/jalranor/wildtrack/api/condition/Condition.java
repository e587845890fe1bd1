package dev.jalranor.wildtrack.api.condition;

/** Composable predicate over an immutable evaluation context. */
@FunctionalInterface
public interface Condition<C> {
    /**
     * all and any reject a null evaluation returned by a child.
     */
    ConditionEvaluation evaluate(C context);
}
