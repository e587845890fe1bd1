/*
 * Builds per-face bit masks that record which border cells of a 16-by-16 surface snapshot match an
 * environment test, for whichever of forest, wetland and coastline the caller asks for. sample
 * picks a cell predicate and a minimum overlap for each requested type. evidence runs that
 * predicate along the four chunk edges through mask, which packs sixteen booleans into the low
 * bits of an int. Wetland and coastline share the same water predicate and the same overlap, so
 * when both are requested they get identical evidence.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentBoundaryEvidence;
import dev.jalranor.wildtrack.api.classification.StandardEnvironmentTypes;
import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;
import dev.jalranor.wildtrack.api.surface.SurfaceCell;
import dev.jalranor.wildtrack.api.surface.SurfaceChunkSnapshot;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

/** Produces cardinal chunk-face boundary evidence for the requested environment types */
public final class EnvironmentBoundarySampler {
    private EnvironmentBoundarySampler() {
    }

    /**
     * Returns an unmodifiable map holding only the requested types among forest, wetland and
     * coastline; other identifiers in environmentTypes are ignored, and an empty set gives an
     * empty map. Map.copyOf does not keep the LinkedHashMap's insertion order.
     */
    public static Map<Identifier, EnvironmentBoundaryEvidence> sample(
            SurfaceChunkSnapshot snapshot,
            Set<Identifier> environmentTypes
    ) {
        Map<Identifier, EnvironmentBoundaryEvidence> boundaries = new LinkedHashMap<>();
        if (environmentTypes.contains(StandardEnvironmentTypes.FOREST)) {
            boundaries.put(StandardEnvironmentTypes.FOREST, evidence(
                    snapshot,
                    cell -> cell.canopyDepth() > 0,
                    2
            ));
        }

        // A cell counts as water when either its top material or its ground material contains
        // fluid, so water under a surface layer still counts.
        Predicate<SurfaceCell> water = cell ->
                cell.topMaterial().containsFluid()
                        || cell.groundMaterial().containsFluid();
        if (environmentTypes.contains(StandardEnvironmentTypes.WETLAND)) {
            boundaries.put(StandardEnvironmentTypes.WETLAND, evidence(
                    snapshot,
                    water,
                    1
            ));
        }
        if (environmentTypes.contains(StandardEnvironmentTypes.COASTLINE)) {
            boundaries.put(StandardEnvironmentTypes.COASTLINE, evidence(
                    snapshot,
                    water,
                    1
            ));
        }
        return Map.copyOf(boundaries);
    }

    private static EnvironmentBoundaryEvidence evidence(
            SurfaceChunkSnapshot snapshot,
            Predicate<SurfaceCell> matches,
            int minimumOverlap
    ) {
        // North and south read the z = 0 and z = 15 rows with the position as x, while west and
        // east read the x = 0 and x = 15 columns with the position as z, so bit i of every mask is
        // the cell at index i along that edge.
        Map<CardinalChunkFace, Integer> masks = new EnumMap<>(CardinalChunkFace.class);
        masks.put(CardinalChunkFace.NORTH, mask(position -> matches.test(
                snapshot.cell(position, 0)
        )));
        masks.put(CardinalChunkFace.SOUTH, mask(position -> matches.test(
                snapshot.cell(position, 15)
        )));
        masks.put(CardinalChunkFace.WEST, mask(position -> matches.test(
                snapshot.cell(0, position)
        )));
        masks.put(CardinalChunkFace.EAST, mask(position -> matches.test(
                snapshot.cell(15, position)
        )));
        return new EnvironmentBoundaryEvidence(masks, minimumOverlap);
    }

    /**
     * Bit i is set when the predicate holds for coordinate i, for i from 0 to 15; for example,
     * matches at 0 and 3 give binary 1001, which is 9.
     */
    private static int mask(IntPredicate matches) {
        int mask = 0;
        for (int coordinate = 0; coordinate < 16; coordinate++) {
            if (matches.test(coordinate)) {
                mask |= 1 << coordinate;
            }
        }
        return mask;
    }
}
