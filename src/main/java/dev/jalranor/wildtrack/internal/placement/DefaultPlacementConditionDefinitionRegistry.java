/*
 * Compiles a tree of placement condition definitions into one Condition. Leaf types are built by
 * registered factories, and the three reserved composite types ALL, ANY and NOT are built by
 * compile itself. register adds a factory, up to a fixed capacity. compile then walks the
 * definition depth-first, building each node's children before the node, with one node counter
 * shared by the whole tree. Every method except capacity holds the instance lock, so registration
 * and compilation never interleave.
 */
package dev.jalranor.wildtrack.internal.placement;

import dev.jalranor.wildtrack.api.condition.Condition;
import dev.jalranor.wildtrack.api.condition.Conditions;
import dev.jalranor.wildtrack.api.placement.PlacementConditionDefinition;
import dev.jalranor.wildtrack.api.placement.PlacementConditionDefinitionRegistry;
import dev.jalranor.wildtrack.api.placement.PlacementConditionFactory;
import dev.jalranor.wildtrack.api.placement.PlacementContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Definition registry with tree limits and checked leaf construction.
 * A cyclic reference in a tree's child lists is rejected at the depth or node limit instead of recursing
 * indefinitely.
 */
public final class DefaultPlacementConditionDefinitionRegistry implements PlacementConditionDefinitionRegistry {

    /**
     * Depth counts the root as 1, so a chain of 16 nested definitions compiles and a 17th level is
     * rejected.
     */
    public static final int MAXIMUM_TREE_DEPTH = 16;
    public static final int MAXIMUM_TREE_NODES = 256;

    /**
     * Maximum number of leaf factories; the built-in composite types never count toward it.
     */
    private final int capacity;
    private final Map<Identifier, PlacementConditionFactory> factories = new LinkedHashMap<>();

    public DefaultPlacementConditionDefinitionRegistry(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Condition definition registry capacity must be positive");
        }
        this.capacity = capacity;
    }

    @Override
    public synchronized void register(Identifier type, PlacementConditionFactory factory) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(factory, "factory");
        // Composite types are handled inside compile before any factory lookup, so a factory
        // registered under ALL, ANY or NOT could never be used.
        if (isComposite(type)) {
            throw new IllegalArgumentException("Built-in composite condition type is reserved: " + type);
        }
        if (factories.containsKey(type)) {
            throw new IllegalStateException("Condition definition type is already registered: " + type);
        }
        // Checked after the duplicate test, so re-registering an existing type reports the
        // duplicate even when the registry is full.
        if (factories.size() >= capacity) {
            throw new IllegalStateException("Condition definition registry capacity is full");
        }
        factories.put(type, factory);
    }

    @Override
    public synchronized Condition<PlacementContext> compile(PlacementConditionDefinition definition) {
        Objects.requireNonNull(definition, "definition");
        // Each top-level call gets a fresh counter, so the node limit applies to each compiled
        // tree rather than across calls.
        return compile(definition, 1, new Counter());
    }

    @Override
    public synchronized List<Identifier> registeredTypes() {
        // Sorted by the identifier's string form, so the result does not depend on registration
        // order.
        return factories.keySet().stream().sorted(Comparator.comparing(Identifier::toString)).toList();
    }

    @Override
    public synchronized int size() {
        return factories.size();
    }

    @Override
    public int capacity() {
        return capacity;
    }

    private Condition<PlacementContext> compile(
            PlacementConditionDefinition definition, int depth, Counter counter) {

        // Depth is checked before the node is counted, so a node that is too deep does not use up
        // any of the node budget.
        if (depth > MAXIMUM_TREE_DEPTH) {
            throw new IllegalArgumentException("Condition definition exceeds maximum tree depth");
        }
        // The counter is shared across all branches, siblings included. For a root with 300 leaf
        // children, the root and 255 children reach 256, and the 256th child makes 257, which
        // fails.
        if (++counter.nodes > MAXIMUM_TREE_NODES) {
            throw new IllegalArgumentException("Condition definition exceeds maximum node count");
        }

        Identifier type = definition.type();
        if (isComposite(type)) {
            if (!definition.arguments().isEmpty()) {
                throw new IllegalArgumentException("Composite condition cannot contain arguments: " + type);
            }

            List<Condition<PlacementContext>> children = new ArrayList<>(definition.children().size());
            for (PlacementConditionDefinition child : definition.children()) {
                children.add(compile(child, depth + 1, counter));
            }

            // Children are compiled before the arity checks, so an error inside a child is
            // reported before a wrong child count.
            if (type.equals(NOT)) {
                if (children.size() != 1) {
                    throw new IllegalArgumentException("The not condition requires exactly one child");
                }
                return Conditions.not(type, children.getFirst());
            }
            if (children.isEmpty()) {
                throw new IllegalArgumentException("Composite condition requires at least one child");
            }
            // Only ALL or ANY can reach this point, because NOT has already returned.
            return type.equals(ALL) ? Conditions.all(type, children) : Conditions.any(type, children);
        }

        if (!definition.children().isEmpty()) {
            throw new IllegalArgumentException("Leaf condition cannot contain children: " + type);
        }

        PlacementConditionFactory factory = factories.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown condition definition type: " + type);
        }

        try {
            // The null check sits inside the try, so a factory that returns null is also reported
            // as an IllegalArgumentException naming the type.
            return Objects.requireNonNull(factory.create(definition.arguments()), "condition factory result");
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Condition definition factory failed for " + type, exception);
        }
    }

    private static boolean isComposite(Identifier type) {
        return type.equals(ALL) || type.equals(ANY) || type.equals(NOT);
    }

    /**
     * A mutable holder is passed by reference through the recursion so that every branch adds to
     * one total. An int parameter would count only a single root-to-leaf path.
     */
    private static final class Counter {
        private int nodes;
    }
}
