/*
 * Immutable node in a tree of condition outcomes, recording the condition id, its tri-state
 * verdict, an explanation and the child evaluations that composite conditions fill in.
 */
package dev.jalranor.wildtrack.api.condition;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Immutable tree of condition outcomes. */
public record ConditionEvaluation(
        Identifier conditionId,
        ConditionVerdict verdict,
        String explanation,
        List<ConditionEvaluation> children
) {
    public ConditionEvaluation {
        Objects.requireNonNull(conditionId, "conditionId");
        Objects.requireNonNull(verdict, "verdict");
        Objects.requireNonNull(explanation, "explanation");
        children = List.copyOf(children);
    }

    public static ConditionEvaluation leaf(Identifier id, ConditionVerdict verdict, String explanation) {
        return new ConditionEvaluation(id, verdict, explanation, List.of());
    }

    public boolean passed() {
        return verdict == ConditionVerdict.PASS;
    }

    /**
     * True for both PASS and FAIL; only UNKNOWN counts as inconclusive.
     */
    public boolean conclusive() {
        return verdict != ConditionVerdict.UNKNOWN;
    }
}
