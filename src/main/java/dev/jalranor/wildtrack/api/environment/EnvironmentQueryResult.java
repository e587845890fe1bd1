/*
 * Holds the outcome of an environment query: a status, a profile present only on success, and the
 * chunks that were missing.
 */
package dev.jalranor.wildtrack.api.environment;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public record EnvironmentQueryResult(
        EnvironmentQueryStatus status,
        Optional<EnvironmentProfile> profile,
        Set<ChunkPos> missingChunks
) {

    public EnvironmentQueryResult {
        Objects.requireNonNull(status, "status");
        profile = Objects.requireNonNull(profile, "profile");
        missingChunks = Set.copyOf(missingChunks);
        // This reads as (status == AVAILABLE) != isPresent(). AVAILABLE requires a profile, and
        // both other statuses require an empty one; missingChunks may be non-empty under any
        // status.
        if (status == EnvironmentQueryStatus.AVAILABLE != profile.isPresent()) {
            throw new IllegalArgumentException("Only available results may contain an environment profile");
        }
    }
}
