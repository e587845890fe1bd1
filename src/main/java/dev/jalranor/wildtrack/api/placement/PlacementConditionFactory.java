package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;

import java.util.Map;

/** Creates one compiled placement condition from string arguments. */
@FunctionalInterface
public interface PlacementConditionFactory {
    /**
     * When fed from a PlacementConditionDefinition, the map holds at most 32 non-null entries of
     * at most 256 characters each.
     */
    Condition<PlacementContext> create(Map<String, String> arguments);
}
