/*
 * Scores wetland and coastline confidence from the surface profile's water, plant and canopy-gap
 * fractions. Coastline also draws on biome boundary strength when an environment profile exists.
 * Both scores peak at a middle amount of water rather than at full cover: wetland around 30% water
 * and coastline around 50%. Results come in the order wetland, coastline, or as two unknown
 * results when the surface profile is missing.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassification;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationContext;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifier;
import dev.jalranor.wildtrack.api.classification.StandardEnvironmentTypes;
import dev.jalranor.wildtrack.api.surface.SurfaceProfile;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

/**
 * Built-in surface-water classifier for wetlands and water-land boundaries.
 */
public final class StandardWaterEnvironmentClassifier implements EnvironmentClassifier {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "wildtrack",
            "standard_water"
    );

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public List<EnvironmentClassification> classify(EnvironmentClassificationContext context) {
        if (context.surface().profile().isEmpty()) {
            return List.of(
                    EnvironmentClassification.unknown(
                            ID,
                            StandardEnvironmentTypes.WETLAND,
                            "surface profile unavailable"
                    ),
                    EnvironmentClassification.unknown(
                            ID,
                            StandardEnvironmentTypes.COASTLINE,
                            "surface profile unavailable"
                    )
            );
        }

        SurfaceProfile surface = context.surface().profile().orElseThrow();
        double water = surface.waterCoverage();
        double plants = surface.plantCoverage();
        double gap = surface.canopyGapFraction();
        // Triangle centred on 30% water: 0.30 gives 1, 0.15 or 0.45 give 0.5, and 0 or anything
        // from 0.60 upward gives 0.
        double wetness = clamp01(1.0 - Math.abs(water - 0.30) / 0.30);
        // Triangle centred on 50% water that falls to 0 at both 0% and 100%; for example, 0.25
        // gives 0.5.
        double shorelineMix = clamp01(1.0 - Math.abs(water - 0.50) / 0.50);
        // The second factor lets wetness gate the whole score, so with zero wetness only 35% of
        // the plant and gap terms survive. Example: wetness 1, plants 0.5 and gap 0.5 give (0.55 +
        // 0.15 + 0.075) × 1.0 = 0.775.
        double wetland = clamp01(
                (0.55 * wetness + 0.30 * plants + 0.15 * gap)
                        * (0.35 + 0.65 * wetness)
        );

        // A missing environment profile counts as zero boundary strength rather than unknown, so
        // coastline is still scored from the water mix alone.
        double boundary = context.environment().profile().isPresent()
                ? context.environment().profile().orElseThrow().biomeBoundaryStrength()
                : 0.0;
        // The water mix dominates at 85%; for example, shorelineMix 0.8 and boundary 0.4 give 0.68
        // + 0.06 = 0.74.
        double coastline = clamp01(0.85 * shorelineMix + 0.15 * boundary);

        return List.of(
                classification(
                        StandardEnvironmentTypes.WETLAND,
                        wetland,
                        "moderate surface water mixed with vegetation and open sky",
                        Map.of(
                                "water_coverage", water,
                                "wetness", wetness,
                                "plant_coverage", plants,
                                "canopy_gap", gap
                        )
                ),
                classification(
                        StandardEnvironmentTypes.COASTLINE,
                        coastline,
                        "surface transition between water and land at the query scale",
                        Map.of(
                                "water_coverage", water,
                                "shoreline_mix", shorelineMix,
                                "biome_boundary", boundary
                        )
                )
        );
    }

    /**
     * Wraps an already clamped score as a classification sourced from ID.
     */
    private static EnvironmentClassification classification(
            Identifier type,
            double confidence,
            String explanation,
            Map<String, Double> evidence
    ) {
        return new EnvironmentClassification(
                ID, type, OptionalDouble.of(confidence), explanation, evidence
        );
    }

    /**
     * Pins a value into 0 to 1 so each triangle and final score stays a valid fraction.
     */
    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
