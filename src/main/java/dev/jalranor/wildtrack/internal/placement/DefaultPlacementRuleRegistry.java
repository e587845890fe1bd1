/*
 * Stores placement rules keyed by identifier in a ConcurrentHashMap, up to a fixed capacity.
 * register and unregister are synchronized, so the capacity check and the insert or removal happen
 * as one step. find, rules and size read the map without taking the lock.
 */
package dev.jalranor.wildtrack.internal.placement;

import dev.jalranor.wildtrack.api.placement.PlacementRule;
import dev.jalranor.wildtrack.api.placement.PlacementRuleRegistry;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.Identifier;

public final class DefaultPlacementRuleRegistry implements PlacementRuleRegistry {

    private final int capacity;
    private final ConcurrentHashMap<Identifier, PlacementRule> rules = new ConcurrentHashMap<>();

    public DefaultPlacementRuleRegistry(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Placement rule capacity must be positive");
        }
        this.capacity = capacity;
    }

    @Override
    public synchronized void register(PlacementRule rule) {
        Objects.requireNonNull(rule, "rule");
        // The capacity test applies only to new identifiers, so registering a duplicate id at full
        // capacity reports the duplicate rather than the full registry.
        if (!rules.containsKey(rule.id()) && rules.size() >= capacity) {
            throw new IllegalStateException("Placement rule registry capacity reached: " + capacity);
        }
        PlacementRule existing = rules.putIfAbsent(rule.id(), rule);
        if (existing != null) {
            throw new IllegalArgumentException("Placement rule already registered: " + rule.id());
        }
    }

    @Override
    public Optional<PlacementRule> find(Identifier id) {
        return Optional.ofNullable(rules.get(Objects.requireNonNull(id, "id")));
    }

    @Override
    public List<PlacementRule> rules() {
        // Sorted by identifier string, so callers see a stable order whatever the map's iteration
        // order.
        return rules.values().stream()
                .sorted(Comparator.comparing(rule -> rule.id().toString()))
                .toList();
    }

    @Override
    public int size() {
        return rules.size();
    }

    @Override
    public int capacity() {
        return capacity;
    }

    /** Removes the rule only if this exact instance is the one registered under its identifier. */
    @Override
    public synchronized boolean unregister(PlacementRule rule) {
        Objects.requireNonNull(rule, "rule");
        // A lambda cannot assign a captured local variable, so the outcome leaves computeIfPresent
        // through this flag.
        AtomicBoolean removed = new AtomicBoolean();
        rules.computeIfPresent(rule.id(), (id, current) -> {
            // This is a reference comparison. A different instance with the same id is kept, and
            // returning null from the function removes the entry.
            if (current == rule) {
                removed.set(true);
                return null;
            }
            return current;
        });
        return removed.get();
    }
}
