/*
 * Bundles the outcome of a terrain query: a status, a profile, and the chunks that were missing.
 * The compact constructor requires a profile exactly when the status is AVAILABLE, and forbids
 * missing chunks in an available result. Each of the three factories builds one status in a shape
 * that passes those checks.
 */
package dev.jalranor.wildtrack.api.terrain;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public record TerrainQueryResult(TerrainQueryStatus status, Optional<TerrainProfile> profile,
        Set<ChunkPos> missingChunks) {

    public TerrainQueryResult {
        Objects.requireNonNull(status, "status");
        profile = Objects.requireNonNull(profile, "profile");
        // Set.copyOf makes an unmodifiable copy and throws on a null set or a null element, so the
        // stored set cannot be changed through the caller's reference.
        missingChunks = Set.copyOf(missingChunks);

        // Comparing the two booleans catches both mismatches: AVAILABLE without a profile, and any
        // other status with one.
        if ((status == TerrainQueryStatus.AVAILABLE) != profile.isPresent()) {
            throw new IllegalArgumentException("Only available results may contain a terrain profile");
        }
        if (status == TerrainQueryStatus.AVAILABLE && !missingChunks.isEmpty()) {
            throw new IllegalArgumentException("Available results cannot report missing chunks");
        }
    }

    public static TerrainQueryResult available(TerrainProfile profile) {
        return new TerrainQueryResult(TerrainQueryStatus.AVAILABLE, Optional.of(profile), Set.of());
    }

    /**
     * An insufficient-data result must name at least one missing chunk. An empty set is refused
     * here before the constructor runs.
     */
    public static TerrainQueryResult insufficientData(Set<ChunkPos> missingChunks) {
        if (missingChunks.isEmpty()) {
            throw new IllegalArgumentException("At least one missing chunk must be identified");
        }
        return new TerrainQueryResult(TerrainQueryStatus.INSUFFICIENT_DATA, Optional.empty(),
                missingChunks);
    }

    /**
     * Carries neither a profile nor missing chunks.
     */
    public static TerrainQueryResult unsupportedHeightmap() {
        return new TerrainQueryResult(TerrainQueryStatus.UNSUPPORTED_HEIGHTMAP, Optional.empty(),
                Set.of());
    }
}
