/*
 * Holds a bounded set of placement context contributors keyed by their id, in registration order.
 * register rejects a null contributor, a null id, a duplicate id, or a registration past capacity,
 * and leaves the map unchanged when it does. contributors() returns an immutable copy taken under
 * the lock, so callers can iterate it while other threads register. There is no removal, so
 * capacity only fills.
 */
package dev.jalranor.wildtrack.internal.context;

import dev.jalranor.wildtrack.api.context.PlacementContextContributor;
import dev.jalranor.wildtrack.api.context.PlacementContextContributorRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class DefaultPlacementContextContributorRegistry implements PlacementContextContributorRegistry {
    private final int maximumContributors;
    private final Map<Identifier, PlacementContextContributor> contributors = new LinkedHashMap<>();

    public DefaultPlacementContextContributorRegistry(int maximumContributors) {
        if (maximumContributors < 1) throw new IllegalArgumentException("Maximum contributor count must be positive");
        this.maximumContributors = maximumContributors;
    }

    @Override
    public synchronized void register(PlacementContextContributor contributor) {
        Objects.requireNonNull(contributor, "contributor");
        Objects.requireNonNull(contributor.id(), "contributor id");
        // The duplicate check comes before the capacity check, so a repeated id reports the
        // duplicate even when the registry is full.
        if (this.contributors.containsKey(contributor.id())) throw new IllegalStateException("Placement context contributor is already registered: " + contributor.id());
        if (this.contributors.size() >= this.maximumContributors) throw new IllegalStateException("Placement context contributor capacity is full");
        this.contributors.put(contributor.id(), contributor);
    }

    @Override
    public synchronized List<PlacementContextContributor> contributors() {
        return List.copyOf(this.contributors.values());
    }
}
