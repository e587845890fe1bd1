/*
 * Describes one node of a condition tree as a type identifier, string arguments and child nodes,
 * in a form that can be stored and later compiled. The compact constructor bounds and checks the
 * arguments, then freezes both collections.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Bounded serializable AST node for WildTrack placement conditions. */
public record PlacementConditionDefinition(
        Identifier type,
        Map<String, String> arguments,
        List<PlacementConditionDefinition> children
) {
    /**
     * These limits apply per node: at most 32 arguments, with each key and each value at most 256
     * characters.
     */
    public static final int MAXIMUM_ARGUMENTS = 32;
    public static final int MAXIMUM_ARGUMENT_LENGTH = 256;

    public PlacementConditionDefinition {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(children, "children");
        if (arguments.size() > MAXIMUM_ARGUMENTS) {
            throw new IllegalArgumentException("Condition definition has too many arguments");
        }
        LinkedHashMap<String, String> checked = new LinkedHashMap<>();
        arguments.forEach((key, value) -> {
            Objects.requireNonNull(key, "argument key");
            Objects.requireNonNull(value, "argument value");
            // Keys must be non-blank, while values may be empty.
            if (key.isBlank() || key.length() > MAXIMUM_ARGUMENT_LENGTH
                    || value.length() > MAXIMUM_ARGUMENT_LENGTH) {
                throw new IllegalArgumentException("Condition definition argument is invalid");
            }
            checked.put(key, value);
        });
        // Map.copyOf gives no defined iteration order, so the checked map's insertion order is
        // lost here. The JSON codec sorts keys itself.
        arguments = Map.copyOf(checked);
        children = List.copyOf(children);
    }

    public static PlacementConditionDefinition leaf(
            Identifier type,
            Map<String, String> arguments
    ) {
        return new PlacementConditionDefinition(type, arguments, List.of());
    }
}
