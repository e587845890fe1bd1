/*
 * Builds placement conditions that read typed values from the placement context's extension store.
 * present only checks that a key has a value. matches and equalTo share one evaluation path that
 * fetches the value through a key registry and applies a predicate to it. A missing value gives
 * UNKNOWN on both paths, and each condition yields a single leaf evaluation under a fixed context/
 * identifier.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.ConditionEvaluation;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;
import dev.jalranor.wildtrack.api.context.ContextKey;
import dev.jalranor.wildtrack.api.context.ContextKeyRegistry;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** Condition factories backed by context keys. */
public final class ContextConditions {
    /**
     * These condition identifiers are built once and are shared by every condition the factories
     * return.
     */
    private static final Identifier PRESENT_ID = id("present");
    private static final Identifier MATCHES_ID = id("matches");
    private static final Identifier EQUALS_ID = id("equals");

    private ContextConditions() {}

    public static Condition<PlacementContext> present(ContextKey<?> key) {
        Objects.requireNonNull(key, "key");
        return context -> {
            Objects.requireNonNull(context, "context");
            boolean present = context.extensions().contains(key);
            // A present key passes, but an absent key reports UNKNOWN rather than FAIL, so this
            // condition can only pass or be unknown.
            return ConditionEvaluation.leaf(
                    PRESENT_ID,
                    present ? ConditionVerdict.PASS : ConditionVerdict.UNKNOWN,
                    present
                    ? "context value is available for " + key.id()
                    : "context value is unavailable for " + key.id()
            );
        };
    }

    public static <T> Condition<PlacementContext> matches(
            ContextKey<T> key,
            ContextKeyRegistry registry,
            Predicate<? super T> predicate,
            String expectation
    ) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(predicate, "predicate");
        // The expectation is checked and trimmed when the condition is built. It appears only in
        // the evaluation's description and plays no part in the test.
        String checkedExpectation = requireDescription(expectation);
        return context -> evaluate(
                context,
                key,
                registry,
                predicate,
                checkedExpectation,
                MATCHES_ID
        );
    }

    public static <T> Condition<PlacementContext> equalTo(
            ContextKey<T> key,
            ContextKeyRegistry registry,
            T expected
    ) {
        // A null expected value is rejected first. The value is then compared with
        // expected.equals(value), so equality follows the expected object's equals method.
        Objects.requireNonNull(expected, "expected");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(registry, "registry");
        return context -> evaluate(
                context,
                key,
                registry,
                expected::equals,
                "equal to the requested value",
                EQUALS_ID
        );
    }

    /**
     * Shared by matches and equalTo. It looks the value up through the registry and reports
     * UNKNOWN when the value is absent. Otherwise it maps the predicate result to PASS or FAIL and
     * states the expectation in the description.
     */
    private static <T> ConditionEvaluation evaluate(
            PlacementContext context,
            ContextKey<T> key,
            ContextKeyRegistry registry,
            Predicate<? super T> predicate,
            String expectation,
            Identifier conditionId
    ) {
        Objects.requireNonNull(context, "context");
        Optional<T> value = context.extensions().get(key, registry);
        if (value.isEmpty()) {
            return ConditionEvaluation.leaf(
                    conditionId,
                    ConditionVerdict.UNKNOWN,
                    "context value is unavailable for " + key.id()
            );
        }
        boolean passed = predicate.test(value.get());
        return ConditionEvaluation.leaf(
                conditionId,
                passed ? ConditionVerdict.PASS : ConditionVerdict.FAIL,
                "context value for " + key.id() + " must be " + expectation
        );
    }

    private static String requireDescription(String description) {
        Objects.requireNonNull(description, "expectation");
        // Rejects null and whitespace-only text. For example, "  dry  " is stored as "dry", while
        // "   " throws.
        String checked = description.trim();
        if (checked.isEmpty()) {
            throw new IllegalArgumentException("Context condition expectation cannot be blank");
        }
        return checked;
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(
                "wildtrack",
                "context/" + path
        );
    }
}
