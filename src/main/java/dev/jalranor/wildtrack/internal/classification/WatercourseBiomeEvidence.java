/*
 * Holds the fractions of a chunk's 256 columns whose biome looks river-like or coastal, read at
 * each column's surface height. sample first checks that the surface and biome snapshots describe
 * the same dimension and chunk. It then matches each column's biome key and tags by their path
 * text. The compact constructor rejects any fraction outside 0 to 1, and UNKNOWN is the all-zero
 * value used when no biome data is supplied.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.surface.SurfaceChunkSnapshot;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;

/** Biome-derived context used as supporting watercourse evidence. */
public record WatercourseBiomeEvidence(
        double riverFraction,
        double coastalFraction
) {
    public static final WatercourseBiomeEvidence UNKNOWN = new WatercourseBiomeEvidence(0.0d, 0.0d);

    /**
     * NaN and infinite values fail this check too, because finiteness is tested before the range.
     */
    public WatercourseBiomeEvidence {
        requireFraction(riverFraction, "riverFraction");
        requireFraction(coastalFraction, "coastalFraction");
    }

    public static WatercourseBiomeEvidence sample(
            SurfaceChunkSnapshot surface,
            ChunkObservationSnapshot environment
    ) {
        Objects.requireNonNull(surface, "surface");
        Objects.requireNonNull(environment, "environment");
        if (!surface.dimension().equals(environment.dimension())
                || !surface.chunkPosition().equals(environment.chunkPosition())) {
            throw new IllegalArgumentException(
                    "Surface and biome evidence must describe the same chunk"
            );
        }

        int river = 0;
        int coastal = 0;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int surfaceY = surface.cell(x, z).topY();
                // Surface height is clamped into the biome snapshot's vertical range, from
                // minimumY up to one below maximumYExclusive, so columns whose top lies outside
                // that range still get a biome.
                int sampleY = Math.max(environment.minimumY(), Math.min(
                        surfaceY,
                        environment.maximumYExclusive() - 1
                ));
                Holder<Biome> biome = environment.biome(x, sampleY, z);
                // A column counts when its biome key or any of its tags matches, and the same
                // column can count as both river and coastal.
                boolean riverBiome = biome.unwrapKey()
                        .map(key -> riverLike(key.identifier()))
                        .orElse(false)
                        || biome.tags().anyMatch(tag -> riverLike(tag.location()));
                boolean coastalBiome = biome.unwrapKey()
                        .map(key -> coastalLike(key.identifier()))
                        .orElse(false)
                        || biome.tags().anyMatch(tag -> coastalLike(tag.location()));
                if (riverBiome) {
                    river++;
                }
                if (coastalBiome) {
                    coastal++;
                }
            }
        }
        return new WatercourseBiomeEvidence(river / 256.0d, coastal / 256.0d);
    }

    /**
     * Matches a path that is exactly river, ends in _river, or contains /river, which also covers
     * tag paths that sit inside a directory.
     */
    private static boolean riverLike(Identifier id) {
        String path = id.getPath();
        return path.equals("river") || path.endsWith("_river") || path.contains("/river");
    }

    /**
     * Plain substring matching, so any path containing beach, ocean or coast counts as coastal.
     */
    private static boolean coastalLike(Identifier id) {
        String path = id.getPath();
        return path.contains("beach")
                || path.contains("ocean")
                || path.contains("coast");
    }

    private static void requireFraction(double value, String name) {
        if (!Double.isFinite(value) || value < 0.0d || value > 1.0d) {
            throw new IllegalArgumentException(name + " must be between zero and one");
        }
    }
}
