/*
 * Coverage request naming one provider, a chunk rectangle and two work budgets; reversed bounds or
 * out-of-range budgets are rejected at construction.
 */
package dev.jalranor.wildtrack.api.query;

import dev.jalranor.wildtrack.api.provider.ProviderId;

import java.util.Objects;

/** Bounded geometry coverage request for one provider. */
public record LocationCoverageQuery(
        ProviderId provider,
        int minChunkX,
        int minChunkZ,
        int maxChunkX,
        int maxChunkZ,
        int chunkBudget,
        int referenceBudget) {

    public LocationCoverageQuery {
        Objects.requireNonNull(provider, "provider");
        // Equal bounds pass, so a single-chunk area such as X 3..3 by Z 5..5 is valid.
        if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
            throw new IllegalArgumentException("Chunk bounds must be ordered");
        }
        // Chunk budget must lie in 1..4096 and reference budget in 1..65536, both inclusive; e.g.
        // chunkBudget 0 or referenceBudget 70000 throws.
        if (chunkBudget < 1 || chunkBudget > 4_096 || referenceBudget < 1 || referenceBudget > 65_536) {
            throw new IllegalArgumentException("Coverage budgets exceed supported limits");
        }
    }
}
