/*
 * Chooses a scan radius and an ordered list of chunks to scan. Starting at maximumRadius, it
 * shrinks the radius one step at a time until the estimated square coverage of the distinct
 * centers fits the budget, or until minimumRadius is reached. It then collects each loaded chunk
 * within that Chebyshev radius of a center, keeping its smallest distance. Targets are sorted by
 * distance, then dimension identifier, z and x, so the final order does not depend on HashMap
 * iteration.
 */
package dev.jalranor.wildtrack.internal.subterranean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Picks the largest Chebyshev radius, within the configured bounds, whose estimated square coverage fits the chunk
 * budget, and lists the loaded chunks inside it ordered by nearest distance to any center.
 */
public final class SubterraneanCoveragePlanner {
    private final int minimumRadius;
    private final int maximumRadius;
    private final int targetChunkBudget;

    public SubterraneanCoveragePlanner(int minimumRadius, int maximumRadius, int targetChunkBudget) {
        if (minimumRadius < 0 || maximumRadius < minimumRadius || targetChunkBudget < 1) {
            throw new IllegalArgumentException("Invalid subterranean coverage bounds");
        }
        this.minimumRadius = minimumRadius;
        this.maximumRadius = maximumRadius;
        this.targetChunkBudget = targetChunkBudget;
    }

    public Plan plan(Collection<ChunkRef> centers, Set<ChunkRef> loaded) {
        Objects.requireNonNull(centers, "centers");
        Objects.requireNonNull(loaded, "loaded");
        // With no centers or no loaded chunks, the radius search is skipped and the plan has
        // radius 0 and no targets.
        if (centers.isEmpty() || loaded.isEmpty()) {
            return new Plan(0, List.of());
        }

        // Duplicate centers are dropped so they do not inflate the coverage estimate.
        List<ChunkRef> uniqueCenters = centers.stream().distinct().toList();
        int radius = maximumRadius;
        // The estimate ignores overlap between squares and which chunks are loaded, and
        // minimumRadius is kept even when it exceeds the budget. With a budget of 100, two centers
        // and a maximum of 4: radius 4 gives 81 * 2 = 162, which is over, and radius 3 gives 49 *
        // 2 = 98, which fits.
        while (radius > minimumRadius && estimatedCoverage(radius, uniqueCenters.size()) > targetChunkBudget) {
            radius--;
        }

        Map<ChunkRef, Integer> nearestDistances = new HashMap<>();
        for (ChunkRef center : uniqueCenters) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // A candidate takes its center's dimension, so centers in different dimensions
                    // never share targets.
                    ChunkRef candidate = new ChunkRef(
                            center.dimension(),
                            new ChunkPos(center.chunk().x() + dx, center.chunk().z() + dz)
                    );
                    if (loaded.contains(candidate)) {
                        int distance = Math.max(Math.abs(dx), Math.abs(dz));
                        // Where the squares of two centers overlap, the smaller Chebyshev distance
                        // wins.
                        nearestDistances.merge(candidate, distance, Math::min);
                    }
                }
            }
        }

        List<Target> targets = new ArrayList<>(nearestDistances.size());
        nearestDistances.forEach((chunk, distance) -> targets.add(new Target(chunk, distance)));
        targets.sort(Comparator.comparingInt(Target::distance)
                .thenComparing(target -> target.chunk().dimension().identifier().toString())
                .thenComparingInt(target -> target.chunk().chunk().z())
                .thenComparingInt(target -> target.chunk().chunk().x()));
        return new Plan(radius, targets);
    }

    private static long estimatedCoverage(int radius, int centers) {
        // Long arithmetic keeps the square of a large radius from overflowing int.
        long diameter = radius * 2L + 1L;
        return diameter * diameter * centers;
    }

    public record ChunkRef(ResourceKey<Level> dimension, ChunkPos chunk) {
        public ChunkRef {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }
    }

    public record Target(ChunkRef chunk, int distance) {
        public Target {
            Objects.requireNonNull(chunk, "chunk");
            if (distance < 0) {
                throw new IllegalArgumentException("Distance cannot be negative");
            }
        }
    }

    public record Plan(int radius, List<Target> targets) {
        public Plan {
            if (radius < 0) {
                throw new IllegalArgumentException("Radius cannot be negative");
            }
            // The list is copied into an unmodifiable list; List.copyOf rejects null elements.
            targets = List.copyOf(targets);
        }

        public Set<ChunkRef> chunks() {
            // Distance and order are lost in the returned set.
            return targets.stream().map(Target::chunk).collect(Collectors.toUnmodifiableSet());
        }
    }
}
