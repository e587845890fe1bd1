/*
 * Identifies who owns a set of discoveries: either one player, given by UUID, or the shared world,
 * which has no player.
 */
package dev.jalranor.wildtrack.api.discovery;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * The owner of discovered representations.
 */
public record DiscoverySubject(DiscoveryScope scope, Optional<UUID> player) {

    /**
     * The Optional itself must be non-null. An absent player is shown by Optional.empty(), not by
     * null.
     */
    public DiscoverySubject {
        Objects.requireNonNull(scope, "scope");
        player = Objects.requireNonNull(player, "player");
        // This parses as (scope == PLAYER) != isPresent(). It rejects a PLAYER scope with no UUID,
        // and also a SHARED_WORLD scope that carries one.
        if (scope == DiscoveryScope.PLAYER != player.isPresent()) {
            throw new IllegalArgumentException("Player discovery subjects require exactly one player UUID");
        }
    }

    /**
     * Optional.of throws on a null UUID, so a player subject always holds a real id.
     */
    public static DiscoverySubject player(UUID player) {
        return new DiscoverySubject(DiscoveryScope.PLAYER, Optional.of(player));
    }

    public static DiscoverySubject sharedWorld() {
        return new DiscoverySubject(DiscoveryScope.SHARED_WORLD, Optional.empty());
    }
}
