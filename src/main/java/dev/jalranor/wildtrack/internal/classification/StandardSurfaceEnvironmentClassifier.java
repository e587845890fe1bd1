/*
 * Scores forest, meadow and open-area confidence between 0 and 1 from the surface profile's
 * canopy, gap, plant and wood fractions, with meadow also using terrain slope. classify returns
 * three classifications in the order forest, meadow, open area. When the surface profile is
 * missing all three are unknown, and when only the terrain profile is missing just meadow is
 * unknown. Each scored result carries its weighted inputs as an evidence map, so a caller can see
 * which terms drove the score.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassification;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationContext;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifier;
import dev.jalranor.wildtrack.api.classification.StandardEnvironmentTypes;
import dev.jalranor.wildtrack.api.surface.SurfaceProfile;
import dev.jalranor.wildtrack.api.terrain.TerrainProfile;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

/**
 * Built-in vegetation and openness classifier using only surface and terrain evidence.
 */
public final class StandardSurfaceEnvironmentClassifier implements EnvironmentClassifier {
    /**
     * Source identifier stamped on every classification this classifier returns, scored or
     * unknown.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "wildtrack",
            "standard_surface"
    );

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public List<EnvironmentClassification> classify(EnvironmentClassificationContext context) {
        // Without surface data no score can be computed, so each of the three types is reported as
        // unknown rather than given zero confidence.
        if (context.surface().profile().isEmpty()) {
            return List.of(
                    EnvironmentClassification.unknown(
                            ID,
                            StandardEnvironmentTypes.FOREST,
                            "surface profile unavailable"
                    ),
                    EnvironmentClassification.unknown(
                            ID,
                            StandardEnvironmentTypes.MEADOW,
                            "surface profile unavailable"
                    ),
                    EnvironmentClassification.unknown(
                            ID,
                            StandardEnvironmentTypes.OPEN_AREA,
                            "surface profile unavailable"
                    )
            );
        }

        SurfaceProfile surface = context.surface().profile().orElseThrow();
        double canopy = surface.canopyCoverage();
        double gap = surface.canopyGapFraction();
        double plants = surface.plantCoverage();
        double wood = surface.woodCoverage();
        // Canopy depth is scaled so that an average of 6 or more counts as full; for example, a
        // depth of 3 gives 0.5.
        double depth = clamp01(surface.averageCanopyDepth() / 6.0);
        // The weights 0.65, 0.20 and 0.15 sum to 1, and wood is multiplied by 4, so 25% wood
        // coverage already counts as full. Example: canopy 0.8, depth term 0.5 and wood 0.1 give
        // 0.52 + 0.10 + 0.06 = 0.68.
        double forest = clamp01(
                0.65 * canopy
                        + 0.20 * depth
                        + 0.15 * clamp01(wood * 4.0)
        );

        // Openness rewards canopy gaps, low canopy and low wood, and 20% wood already zeroes the
        // wood term. Plant coverage then cuts the whole score by up to 60%. Example: gap 1, canopy
        // 0, wood 0 and plants 0.5 give 1.0 × 0.7 = 0.7.
        double open = clamp01(
                (0.70 * gap + 0.20 * (1.0 - canopy) + 0.10 * (1.0 - clamp01(wood * 5.0)))
                        * (1.0 - 0.60 * plants)
        );

        EnvironmentClassification meadow;
        if (context.terrain().profile().isEmpty()) {
            meadow = EnvironmentClassification.unknown(
                    ID,
                    StandardEnvironmentTypes.MEADOW,
                    "terrain profile unavailable"
            );
        } else {
            TerrainProfile terrain = context.terrain().profile().orElseThrow();
            // Slope maps to 1 at 0 degrees and to 0 at 45 degrees or steeper; for example, 9
            // degrees gives 0.8.
            double gentleTerrain = 1.0 - clamp01(terrain.slopeDegrees() / 45.0);
            // Canopy cuts the meadow score by up to 75%, so full canopy leaves only a quarter of
            // the plant, gap and slope sum.
            double score = clamp01(
                    (0.55 * plants + 0.30 * gap + 0.15 * gentleTerrain)
                            * (1.0 - 0.75 * canopy)
            );
            meadow = classification(
                    StandardEnvironmentTypes.MEADOW,
                    score,
                    "plant-rich, open and gently sloped surface",
                    Map.of(
                            "plant_coverage", plants,
                            "canopy_gap", gap,
                            "gentle_terrain", gentleTerrain,
                            "canopy_penalty", 0.75 * canopy
                    )
            );
        }

        // The fixed order forest, meadow, open area matches the order of the unknown list returned
        // when surface data is missing.
        return List.of(
                classification(
                        StandardEnvironmentTypes.FOREST,
                        forest,
                        "tree canopy, depth and wood evidence",
                        Map.of(
                                "canopy_coverage", canopy,
                                "canopy_depth", depth,
                                "wood_presence", clamp01(wood * 4.0)
                        )
                ),
                meadow,
                classification(
                        StandardEnvironmentTypes.OPEN_AREA,
                        open,
                        "canopy gap and lack of wood evidence",
                        Map.of(
                                "canopy_gap", gap,
                                "lack_of_canopy", 1.0 - canopy,
                                "lack_of_wood", 1.0 - clamp01(wood * 5.0),
                                "plant_penalty", 0.60 * plants
                        )
                )
        );
    }

    /**
     * Wraps a score as a known classification sourced from ID; the confidence is passed through
     * unchanged, and every caller here has already clamped it.
     */
    private static EnvironmentClassification classification(
            Identifier type,
            double confidence,
            String explanation,
            Map<String, Double> evidence
    ) {
        return new EnvironmentClassification(
                ID,
                type,
                OptionalDouble.of(confidence),
                explanation,
                evidence
        );
    }

    /**
     * Pins a value into 0 to 1 so each scaled term and each final score stays a valid fraction.
     */
    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
