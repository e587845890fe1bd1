/*
 * Maps data-driven condition identifiers to factories that turn a string-to-string argument map
 * into a placement condition. registerAll gives the registry one factory per public identifier.
 * When a factory is later invoked, it first checks that the argument keys are exactly the expected
 * set. It then parses each value with integer, decimal or identifier and passes the results to the
 * matching method on TerrainConditions, SurfaceConditions, EnvironmentConditions,
 * WatercourseConditions or SubterraneanConditions. Key mismatches and malformed values surface as
 * IllegalArgumentException naming the expected keys or the bad argument.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class StandardPlacementConditionDefinitions {
    /**
     * All identifiers use the wildtrack namespace with a category prefix in the path, so this one
     * is wildtrack:terrain/position_y_between. The surface and subterranean ids equal the
     * identifiers those condition classes put on their own evaluations: GROUND_BLOCK and
     * groundBlock both yield wildtrack:surface/ground_block.
     */
    public static final Identifier POSITION_Y_BETWEEN = id("terrain/position_y_between");
    public static final Identifier SURFACE_HEIGHT_BETWEEN = id("terrain/surface_height_between");
    public static final Identifier SLOPE_BETWEEN = id("terrain/slope_between");
    public static final Identifier ROUGHNESS_BETWEEN = id("terrain/roughness_between");

    public static final Identifier GROUND_BLOCK = id("surface/ground_block");
    public static final Identifier GROUND_TAG = id("surface/ground_tag");
    public static final Identifier CANOPY_COVERAGE_BETWEEN = id("surface/canopy_coverage_between");
    public static final Identifier WATER_COVERAGE_BETWEEN = id("surface/water_coverage_between");

    public static final Identifier BIOME = id("environment/biome");
    public static final Identifier BIOME_TAG = id("environment/biome_tag");

    public static final Identifier WATERCOURSE_DETECTED = id("watercourse/detected");
    public static final Identifier WATERCOURSE_MINIMUM_CONFIDENCE = id("watercourse/minimum_confidence");
    public static final Identifier WATERCOURSE_MINIMUM_WIDTH = id("watercourse/minimum_width");

    public static final Identifier CAVE_CANDIDATE = id("subterranean/cave_candidate");
    public static final Identifier ENTRANCE_CANDIDATE = id("subterranean/entrance_candidate");
    public static final Identifier LARGEST_VOID_AT_LEAST = id("subterranean/largest_void_at_least");
    public static final Identifier LARGEST_VOID_DIMENSIONS_AT_LEAST = id("subterranean/largest_void_dimensions_at_least");

    private StandardPlacementConditionDefinitions() {
    }

    /**
     * Nothing is validated at registration time; each lambda runs its key check and parsing only
     * when the registry invokes it with a definition's arguments. A null registry is rejected
     * before anything is registered.
     */
    public static void registerAll(PlacementConditionDefinitionRegistry registry) {
        Objects.requireNonNull(registry, "registry");
        // Example: {minimum=60, maximum=80} yields positionYBetween(60, 80). {minimum=60} or
        // {minimum=60, maximum=80, step=1} is rejected by exact before any parsing, and
        // {minimum=low, maximum=80} fails in integer, naming minimum.
        registry.register(POSITION_Y_BETWEEN, arguments -> {
            exact(arguments, "minimum", "maximum");
            return TerrainConditions.positionYBetween(integer(arguments, "minimum"), integer(arguments, "maximum"));
        });
        registry.register(SURFACE_HEIGHT_BETWEEN, arguments -> {
            exact(arguments, "minimum", "maximum");
            return TerrainConditions.surfaceHeightBetween(integer(arguments, "minimum"), integer(arguments, "maximum"));
        });
        // Slope and roughness bounds are parsed as doubles, so a value like 0.25 is accepted here
        // but would fail the integer parsing used by the two height checks above.
        registry.register(SLOPE_BETWEEN, arguments -> {
            exact(arguments, "minimum", "maximum");
            return TerrainConditions.slopeBetween(decimal(arguments, "minimum"), decimal(arguments, "maximum"));
        });
        registry.register(ROUGHNESS_BETWEEN, arguments -> {
            exact(arguments, "minimum", "maximum");
            return TerrainConditions.roughnessBetween(decimal(arguments, "minimum"), decimal(arguments, "maximum"));
        });

        // The id is only parsed, not looked up in any block registry here, so an unknown but
        // well-formed id still produces a condition.
        registry.register(GROUND_BLOCK, arguments -> {
            exact(arguments, "id");
            return SurfaceConditions.groundBlock(identifier(arguments, "id"));
        });
        registry.register(GROUND_TAG, arguments -> {
            exact(arguments, "id");
            return SurfaceConditions.groundTag(identifier(arguments, "id"));
        });
        registry.register(CANOPY_COVERAGE_BETWEEN, arguments -> {
            exact(arguments, "minimum", "maximum");
            return SurfaceConditions.canopyCoverageBetween(decimal(arguments, "minimum"), decimal(arguments, "maximum"));
        });
        registry.register(WATER_COVERAGE_BETWEEN, arguments -> {
            exact(arguments, "minimum", "maximum");
            return SurfaceConditions.waterCoverageBetween(decimal(arguments, "minimum"), decimal(arguments, "maximum"));
        });

        registry.register(BIOME, arguments -> {
            exact(arguments, "id");
            return EnvironmentConditions.biome(identifier(arguments, "id"));
        });
        registry.register(BIOME_TAG, arguments -> {
            exact(arguments, "id");
            return EnvironmentConditions.biomeTag(identifier(arguments, "id"));
        });

        registry.register(WATERCOURSE_DETECTED, arguments -> {
            // With no names given, exact compares against an empty set, so any supplied key at all
            // is rejected.
            exact(arguments);
            return WatercourseConditions.detected();
        });
        registry.register(WATERCOURSE_MINIMUM_CONFIDENCE, arguments -> {
            exact(arguments, "minimum");
            return WatercourseConditions.minimumConfidence(decimal(arguments, "minimum"));
        });
        registry.register(WATERCOURSE_MINIMUM_WIDTH, arguments -> {
            exact(arguments, "minimum");
            return WatercourseConditions.minimumWidth(decimal(arguments, "minimum"));
        });

        registry.register(CAVE_CANDIDATE, arguments -> {
            exact(arguments);
            return SubterraneanConditions.caveCandidate();
        });
        registry.register(ENTRANCE_CANDIDATE, arguments -> {
            exact(arguments);
            return SubterraneanConditions.entranceCandidate();
        });
        registry.register(LARGEST_VOID_AT_LEAST, arguments -> {
            // A negative value parses fine here and is only rejected inside largestVoidAtLeast.
            exact(arguments, "minimum_blocks");
            return SubterraneanConditions.largestVoidAtLeast(integer(arguments, "minimum_blocks"));
        });
        registry.register(LARGEST_VOID_DIMENSIONS_AT_LEAST, arguments -> {
            // All three keys are required together. After parsing, SubterraneanConditions rejects
            // width or depth outside 1..16 and height outside 1..4096, so minimum_width=0 parses
            // but still throws.
            exact(arguments, "minimum_width", "minimum_height", "minimum_depth");
            return SubterraneanConditions.largestVoidDimensionsAtLeast(
                    integer(arguments, "minimum_width"),
                    integer(arguments, "minimum_height"),
                    integer(arguments, "minimum_depth")
            );
        });
    }

    /**
     * Requires the key set to equal the expected names in any order: missing keys and extra keys
     * both fail. Values are not inspected here and are left to the parsers.
     */
    private static void exact(Map<String, String> arguments, String... expected) {
        if (!arguments.keySet().equals(Set.of(expected))) {
            throw new IllegalArgumentException("Expected condition arguments " + Set.of(expected));
        }
    }

    /**
     * Integer.parseInt rejects decimals such as 2.5 and values beyond the int range; both are
     * rewrapped with the argument name so the message says which key was bad.
     */
    private static int integer(Map<String, String> arguments, String name) {
        try {
            return Integer.parseInt(arguments.get(name));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Condition argument is not an integer: " + name, exception);
        }
    }

    private static double decimal(Map<String, String> arguments, String name) {
        try {
            return Double.parseDouble(arguments.get(name));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Condition argument is not a number: " + name, exception);
        }
    }

    /**
     * Catches any RuntimeException rather than one specific type, so whatever Identifier.parse
     * throws for a malformed value becomes the same IllegalArgumentException shape as the numeric
     * parsers produce.
     */
    private static Identifier identifier(Map<String, String> arguments, String name) {
        try {
            return Identifier.parse(arguments.get(name));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Condition argument is not an identifier: " + name, exception);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wildtrack", path);
    }
}
