/*
 * Decides whether a 16-by-16 surface snapshot holds a stretch of channel-like water and, if so,
 * describes it as a watercourse fragment. analyze first records top-layer water cells in a grid
 * and tracks their bounding box. It rejects the chunk if there is no water, if fewer than two
 * faces are touched, if coverage is above 65%, if the biomes are mostly coastal or the dry land is
 * mostly sand without river biomes, or if confidence falls below 0.45. Accepted fragments carry
 * the water cell count, coverage, a width estimate and the per-face edge masks as boundary
 * evidence with a minimum overlap of 1.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentBoundaryEvidence;
import dev.jalranor.wildtrack.api.classification.WatercourseFragment;
import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;
import dev.jalranor.wildtrack.api.surface.SurfaceCell;
import dev.jalranor.wildtrack.api.surface.SurfaceChunkSnapshot;
import dev.jalranor.wildtrack.api.surface.SurfaceMaterial;
import dev.jalranor.wildtrack.api.surface.SurfaceSampler;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * Conservative watercourse evidence from sampled surface water cells.
 *
 * <p>The analyzer uses only the water mask, its chunk-face contacts and
 * optional biome evidence; it makes no flow or gradient assumptions.</p>
 */
public final class SurfaceWatercourseAnalyzer {
    /**
     * Candidate channels must remain bank-like at the chunk scale; chunks with
     * a larger water fraction are not treated as watercourses.
     */
    private static final double MAXIMUM_RIVER_COVERAGE = 0.65;

    private SurfaceWatercourseAnalyzer() {
    }

    /**
     * Runs with zero river and coastal fractions, so no biome test can reject or boost the result.
     */
    public static Optional<WatercourseFragment> analyze(SurfaceChunkSnapshot snapshot) {
        return analyze(snapshot, WatercourseBiomeEvidence.UNKNOWN);
    }

    public static Optional<WatercourseFragment> analyze(
            SurfaceChunkSnapshot snapshot,
            WatercourseBiomeEvidence biomes
    ) {
        // Row-major grid indexed z × 16 + x; the bounds start beyond the chunk edges so the first
        // water cell found sets them.
        boolean[] water = new boolean[256];
        int count = 0;
        int minimumX = 16;
        int maximumX = -1;
        int minimumZ = 16;
        int maximumZ = -1;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                if (isWater(snapshot.cell(x, z))) {
                    water[z * 16 + x] = true;
                    count++;
                    minimumX = Math.min(minimumX, x);
                    maximumX = Math.max(maximumX, x);
                    minimumZ = Math.min(minimumZ, z);
                    maximumZ = Math.max(maximumZ, z);
                }
            }
        }
        if (count == 0) {
            return Optional.empty();
        }

        Map<CardinalChunkFace, Integer> boundaries = boundaryMasks(water);
        // Counts the faces that have at least one water cell on their edge, so water touching one
        // edge or none is rejected next.
        long touchedFaceCount = boundaries.values().stream().filter(mask -> mask != 0).count();
        double coverage = count / 256.0d;
        if (touchedFaceCount < 2 || coverage > MAXIMUM_RIVER_COVERAGE) {
            return Optional.empty();
        }

        // True when water reaches both ends of one axis, north and south or west and east; &&
        // binds tighter than ||, which gives exactly that pairing.
        boolean opposingCrossing =
                boundaries.get(CardinalChunkFace.NORTH) != 0
                        && boundaries.get(CardinalChunkFace.SOUTH) != 0
                        || boundaries.get(CardinalChunkFace.WEST) != 0
                        && boundaries.get(CardinalChunkFace.EAST) != 0;
        // Body strength peaks at 20% coverage and falls to 0 at 65%; for example, coverage 0.425
        // gives 0.5.
        double bodyStrength = clamp01(1.0 - Math.abs(coverage - 0.20d) / 0.45d);
        double drySandFraction = drySandFraction(snapshot, water);
        if (biomes.coastalFraction() >= 0.5d && biomes.riverFraction() < 0.1d) {
            // Mostly coastal biomes without river biomes are not a watercourse.
            return Optional.empty();
        }
        if (drySandFraction >= 0.65d && biomes.riverFraction() < 0.1d) {
            // Mostly sandy dry land without river biomes looks like a beach.
            return Optional.empty();
        }
        // Base 0.5 plus face reach, a crossing bonus and river biomes, minus coastal biomes.
        // Example: coverage 0.20 with three faces touched, a crossing and no biome evidence gives
        // 0.5 + 0.25 + 0.075 + 0.10 = 0.925. Without coastal biomes the sum never drops below 0.5,
        // so only coastal evidence can push it under the cutoff.
        double confidence = clamp01(
                0.50d
                        + 0.25d * bodyStrength
                        + 0.15d * ((touchedFaceCount - 2d) / 2d)
                        + (opposingCrossing ? 0.10d : 0.0d)
                        + 0.25d * biomes.riverFraction()
                        - 0.35d * biomes.coastalFraction()
        );
        if (confidence < 0.45d) {
            return Optional.empty();
        }

        // The width estimate divides the cell count by the longer bounding-box side; for example,
        // 48 cells spanning 16 columns and 3 rows give a width of 3.
        int longestSpan = Math.max(maximumX - minimumX + 1, maximumZ - minimumZ + 1);
        double approximateWidth = count / (double) longestSpan;
        EnvironmentBoundaryEvidence boundary = new EnvironmentBoundaryEvidence(boundaries, 1);
        return Optional.of(new WatercourseFragment(
                count,
                coverage,
                approximateWidth,
                confidence,
                boundary
        ));
    }

    /**
     * Share of non-water cells whose top block path is sand or ends in _sand; the max with 1 makes
     * a grid with no dry cells give 0 instead of dividing by zero.
     */
    private static double drySandFraction(
            SurfaceChunkSnapshot snapshot,
            boolean[] water
    ) {
        int dryCells = 0;
        int sandCells = 0;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                if (water[z * 16 + x]) {
                    continue;
                }
                dryCells++;
                String materialPath = snapshot.cell(x, z)
                        .topMaterial()
                        .blockId()
                        .getPath();
                if (materialPath.equals("sand") || materialPath.endsWith("_sand")) {
                    sandCells++;
                }
            }
        }
        return sandCells / (double) Math.max(1, dryCells);
    }

    /**
     * Uses the same bit layout as the chunk edges: north is row z = 0, south is row z = 15
     * starting at index 240, west is column x = 0 and east is column x = 15, with bit i being the
     * cell at position i along the edge.
     */
    private static Map<CardinalChunkFace, Integer> boundaryMasks(boolean[] water) {
        Map<CardinalChunkFace, Integer> masks = new EnumMap<>(CardinalChunkFace.class);
        int north = 0;
        int south = 0;
        int west = 0;
        int east = 0;
        for (int coordinate = 0; coordinate < 16; coordinate++) {
            if (water[coordinate]) {
                north |= 1 << coordinate;
            }
            if (water[240 + coordinate]) {
                south |= 1 << coordinate;
            }
            if (water[coordinate * 16]) {
                west |= 1 << coordinate;
            }
            if (water[coordinate * 16 + 15]) {
                east |= 1 << coordinate;
            }
        }
        masks.put(CardinalChunkFace.NORTH, north);
        masks.put(CardinalChunkFace.SOUTH, south);
        masks.put(CardinalChunkFace.WEST, west);
        masks.put(CardinalChunkFace.EAST, east);
        return masks;
    }

    /**
     * Only the top material is checked, and it counts as water by either the water fluid id or the
     * water fluid tag.
     */
    private static boolean isWater(SurfaceCell cell) {
        SurfaceMaterial material = cell.topMaterial();
        return material.fluidId().filter(SurfaceSampler.WATER_FLUID::equals).isPresent()
                || material.hasFluidTag(SurfaceSampler.WATER_TAG);
    }

    private static double clamp01(double value) {
        return Math.max(0.0d, Math.min(1.0d, value));
    }
}
