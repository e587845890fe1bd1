/*
 * Filters locations by type, provider and tag sets: a location must pass all three facets, and an
 * empty set accepts anything. The constructor stores unmodifiable copies, and the factory methods
 * build the match-all selector or single-facet selectors.
 */
package dev.jalranor.wildtrack.api.query;

import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.location.LocationView;
import dev.jalranor.wildtrack.api.provider.ProviderId;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Conjunctive selector across categorical location facets. Empty facets are wildcards.
 */
public record LocationSelector(
        Set<LocationTypeId> types,
        Set<ProviderId> providers,
        Set<Identifier> tags) {

    /**
     * Shared selector with every facet empty, so it matches any location; any() returns this
     * instance instead of allocating.
     */
    private static final LocationSelector ANY = new LocationSelector(Set.of(), Set.of(), Set.of());

    public LocationSelector {
        types = Set.copyOf(types);
        providers = Set.copyOf(providers);
        tags = Set.copyOf(tags);
    }

    public static LocationSelector any() {
        return ANY;
    }

    public static LocationSelector type(LocationTypeId type) {
        return new LocationSelector(
                Set.of(Objects.requireNonNull(type, "type")),
                Set.of(),
                Set.of());
    }

    public static LocationSelector tag(Identifier tag) {
        return new LocationSelector(
                Set.of(),
                Set.of(),
                Set.of(Objects.requireNonNull(tag, "tag")));
    }

    /**
     * Type and provider need membership, while tags need just one shared tag; e.g. tags {a, b}
     * match a location tagged {b, c}, but not one tagged {c}.
     */
    public boolean matches(LocationView location) {
        return (types.isEmpty() || types.contains(location.type()))
                && (providers.isEmpty() || providers.contains(location.provider()))
                && (tags.isEmpty() || !Collections.disjoint(tags, location.tags()));
    }
}
