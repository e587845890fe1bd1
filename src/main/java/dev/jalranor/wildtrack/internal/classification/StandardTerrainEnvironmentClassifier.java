/*
 * Scores ridge and valley confidence from the terrain profile's relative elevation and curvature,
 * returning them in the order ridge, valley. When no terrain profile exists, it returns two
 * unknown results instead. The two scores mirror each other: ridge reads positive elevation and
 * negative curvature, while valley reads negative elevation and positive curvature. As a result,
 * each input can feed only one of the two scores at a time.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassification;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationContext;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifier;
import dev.jalranor.wildtrack.api.classification.StandardEnvironmentTypes;
import dev.jalranor.wildtrack.api.terrain.TerrainProfile;

import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.resources.Identifier;

/**
 * Built-in relative-relief classifier using terrain geometry.
 */
public final class StandardTerrainEnvironmentClassifier implements EnvironmentClassifier {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "wildtrack",
            "standard_terrain"
    );

    @Override
    public Identifier id() {
        return ID;
    }

    @Override
    public List<EnvironmentClassification> classify(EnvironmentClassificationContext context) {
        // Both types are reported as unknown rather than scored at zero when terrain data is
        // absent.
        if (context.terrain().profile().isEmpty()) {
            return List.of(
                    EnvironmentClassification.unknown(
                            ID,
                            StandardEnvironmentTypes.RIDGE,
                            "terrain profile unavailable"
                    ),
                    EnvironmentClassification.unknown(
                            ID,
                            StandardEnvironmentTypes.VALLEY,
                            "terrain profile unavailable"
                    )
            );
        }

        TerrainProfile terrain = context.terrain().profile().orElseThrow();
        double elevation = terrain.relativeElevation();
        double curvature = terrain.curvature();
        // Relative elevation is split by sign and scaled so that 4 units above or below counts as
        // full; for example, elevation 2 gives elevated 0.5 and depressed 0.
        double elevated = clamp01(elevation / 4.0);
        double depressed = clamp01(-elevation / 4.0);
        // Negative curvature reads as peak-shaped and positive curvature as basin-shaped, each
        // reaching full strength at a magnitude of 0.5; for example, curvature -0.25 gives
        // peakShape 0.5 and basinShape 0.
        double peakShape = clamp01(-curvature / 0.5);
        double basinShape = clamp01(curvature / 0.5);
        // Elevation carries 65% of the score and shape 35%; with the examples above, ridge = 0.65
        // × 0.5 + 0.35 × 0.5 = 0.5 and valley = 0.
        double ridge = clamp01(0.65 * elevated + 0.35 * peakShape);
        double valley = clamp01(0.65 * depressed + 0.35 * basinShape);

        // The evidence maps keep the raw elevation and curvature alongside their scaled terms.
        return List.of(
                classification(
                        StandardEnvironmentTypes.RIDGE,
                        ridge,
                        "positive relative elevation and peak-shaped curvature",
                        Map.of(
                                "relative_elevation", elevation,
                                "elevated", elevated,
                                "curvature", curvature,
                                "peak_shape", peakShape
                        )
                ),
                classification(
                        StandardEnvironmentTypes.VALLEY,
                        valley,
                        "negative relative elevation and basin-shaped curvature",
                        Map.of(
                                "relative_elevation", elevation,
                                "depressed", depressed,
                                "curvature", curvature,
                                "basin_shape", basinShape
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
                ID,
                type,
                OptionalDouble.of(confidence),
                explanation,
                evidence
        );
    }

    /**
     * Pins a value into 0 to 1 so every scaled term stays a valid fraction.
     */
    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
