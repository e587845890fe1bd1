/*
 * Declares a registry that maps condition type identifiers to factories and compiles definition
 * trees into runnable placement conditions. It also exposes the registered types, its current size
 * and its capacity.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.condition.Condition;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * Builds placement conditions from bounded, serialization-oriented definitions.
 */
public interface PlacementConditionDefinitionRegistry {
    /**
     * Type identifiers for the all, any and not composite nodes, fixed under the wildtrack
     * namespace.
     */
    Identifier ALL = Identifier.fromNamespaceAndPath("wildtrack", "all");
    Identifier ANY = Identifier.fromNamespaceAndPath("wildtrack", "any");
    Identifier NOT = Identifier.fromNamespaceAndPath("wildtrack", "not");

    void register(
            Identifier type,
            PlacementConditionFactory factory
    );

    Condition<PlacementContext> compile(PlacementConditionDefinition definition);

    List<Identifier> registeredTypes();

    int size();

    int capacity();
}
