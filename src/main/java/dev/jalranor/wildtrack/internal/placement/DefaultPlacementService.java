/*
 * Answers a placement query by collecting every context source for one block column into a single
 * PlacementContext. query first asks the terrain, environment and surface services, then feeds
 * their results to the classification service. It then adds the subterranean column state, the
 * nearest entrance and the watercourse at the block. Registered context contributors write
 * extension values into one builder tied to the context key registry, and the built map replaces
 * the empty extension map. The shorter constructors supply their own watercourse service, and in
 * one case their own key and contributor registries.
 */
package dev.jalranor.wildtrack.internal.placement;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationContext;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationQuery;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationService;
import dev.jalranor.wildtrack.api.classification.WatercourseService;
import dev.jalranor.wildtrack.api.context.ContextKeyRegistry;
import dev.jalranor.wildtrack.api.context.ContextValueMap;
import dev.jalranor.wildtrack.api.context.PlacementContextContributor;
import dev.jalranor.wildtrack.api.context.PlacementContextContributorRegistry;
import dev.jalranor.wildtrack.api.environment.EnvironmentQuery;
import dev.jalranor.wildtrack.api.environment.EnvironmentQueryResult;
import dev.jalranor.wildtrack.api.environment.EnvironmentService;
import dev.jalranor.wildtrack.api.placement.PlacementContext;
import dev.jalranor.wildtrack.api.placement.PlacementQuery;
import dev.jalranor.wildtrack.api.placement.PlacementService;
import dev.jalranor.wildtrack.api.subterranean.EntranceProximityQuery;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQuery;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanService;
import dev.jalranor.wildtrack.api.surface.SurfaceQuery;
import dev.jalranor.wildtrack.api.surface.SurfaceQueryResult;
import dev.jalranor.wildtrack.api.surface.SurfaceService;
import dev.jalranor.wildtrack.api.terrain.TerrainQuery;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryResult;
import dev.jalranor.wildtrack.api.terrain.TerrainService;
import dev.jalranor.wildtrack.internal.classification.DefaultWatercourseService;
import dev.jalranor.wildtrack.internal.context.DefaultContextKeyRegistry;
import dev.jalranor.wildtrack.internal.context.DefaultPlacementContextContributorRegistry;

import java.util.Objects;

public final class DefaultPlacementService implements PlacementService {

    private final TerrainService terrain;
    private final EnvironmentService environment;
    private final SurfaceService surface;
    private final SubterraneanService subterranean;
    private final EnvironmentClassificationService classifications;
    private final WatercourseService watercourses;
    private final ContextKeyRegistry contextKeys;
    private final PlacementContextContributorRegistry contextContributors;

    /**
     * Creates fresh default instances of the watercourse service, key registry and contributor
     * registry. No other code holds references to these registries, so callers cannot register
     * keys or contributors into them.
     */
    public DefaultPlacementService(
            TerrainService terrain,
            EnvironmentService environment,
            SurfaceService surface,
            SubterraneanService subterranean,
            EnvironmentClassificationService classifications) {
        this(terrain, environment, surface, subterranean, classifications,
                new DefaultWatercourseService(1),
                new DefaultContextKeyRegistry(1),
                new DefaultPlacementContextContributorRegistry(1));
    }

    public DefaultPlacementService(
            TerrainService terrain,
            EnvironmentService environment,
            SurfaceService surface,
            SubterraneanService subterranean,
            EnvironmentClassificationService classifications,
            ContextKeyRegistry contextKeys,
            PlacementContextContributorRegistry contextContributors) {
        // Only the watercourse service is defaulted here; keys and contributors come from the
        // caller, so the caller's contributors run in query.
        this(terrain, environment, surface, subterranean, classifications, new DefaultWatercourseService(1),
                contextKeys, contextContributors);
    }

    public DefaultPlacementService(
            TerrainService terrain,
            EnvironmentService environment,
            SurfaceService surface,
            SubterraneanService subterranean,
            EnvironmentClassificationService classifications,
            WatercourseService watercourses,
            ContextKeyRegistry contextKeys,
            PlacementContextContributorRegistry contextContributors) {
        // All eight dependencies are checked at construction, so a missing service fails
        // immediately rather than on the first query.
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.environment = Objects.requireNonNull(environment, "environment");
        this.surface = Objects.requireNonNull(surface, "surface");
        this.subterranean = Objects.requireNonNull(subterranean, "subterranean");
        this.classifications = Objects.requireNonNull(classifications, "classifications");
        this.watercourses = Objects.requireNonNull(watercourses, "watercourses");
        this.contextKeys = Objects.requireNonNull(contextKeys, "contextKeys");
        this.contextContributors = Objects.requireNonNull(contextContributors, "contextContributors");
    }

    @Override
    public PlacementContext query(PlacementQuery query) {
        Objects.requireNonNull(query, "query");

        // Terrain, environment and surface are queried first because the classification context
        // built below consumes their results.
        TerrainQueryResult terrainResult = terrain.query(new TerrainQuery(
                query.dimension(),
                query.blockX(),
                query.blockZ(),
                query.sampleRadius(),
                query.heightmapType()));

        EnvironmentQueryResult environmentResult = environment.query(new EnvironmentQuery(
                query.dimension(),
                query.blockX(),
                query.blockZ(),
                query.sampleRadius()));

        SurfaceQueryResult surfaceResult = surface.query(new SurfaceQuery(
                query.dimension(),
                query.blockX(),
                query.blockZ(),
                query.sampleRadius()));

        // The classification query repeats the placement query's dimension, coordinates, sample
        // radius and heightmap type, so classification sees the same sample area as the terrain
        // query.
        EnvironmentClassificationContext classificationContext = new EnvironmentClassificationContext(
                new EnvironmentClassificationQuery(
                        query.dimension(),
                        query.blockX(),
                        query.blockZ(),
                        query.sampleRadius(),
                        query.heightmapType()),
                terrainResult,
                environmentResult,
                surfaceResult);

        // Subterranean state is taken for the single column at the block whatever the sample
        // radius, while the entrance search uses the sample radius capped at
        // EntranceProximityQuery.MAXIMUM_DISTANCE. Extensions start as an empty map and are filled
        // only by the contributors below.
        PlacementContext base = new PlacementContext(
                query,
                terrainResult,
                environmentResult,
                surfaceResult,
                subterranean.query(SubterraneanQuery.atBlock(query.dimension(), query.blockX(), query.blockZ())),
                subterranean.nearestEntrance(new EntranceProximityQuery(
                        query.dimension(), query.blockX(), query.blockZ(),
                        Math.min(query.sampleRadius(), EntranceProximityQuery.MAXIMUM_DISTANCE))),
                classifications.classify(classificationContext),
                watercourses.atBlock(query.dimension(), query.blockX(), query.blockZ()),
                ContextValueMap.empty());

        // With no contributors, the base context is returned unchanged and no builder is created.
        if (contextContributors.contributors().isEmpty()) {
            return base;
        }
        // A single builder is shared by every contributor, so all extension values end up in one
        // map.
        ContextValueMap.Builder extensions = ContextValueMap.builder(contextKeys);
        // Contributors run in the order contributors() returns them. Each receives the same base
        // context with empty extensions, not a context carrying earlier contributors' values.
        for (PlacementContextContributor contributor : contextContributors.contributors()) {
            try {
                contributor.contribute(base, extensions);
            } catch (RuntimeException exception) {
                // The first failure aborts the whole query, so later contributors do not run. The
                // message names the contributor's id.
                throw new IllegalStateException("Placement context contributor failed: " + contributor.id(), exception);
            }
        }
        // The built map is attached through withExtensions, so the returned context carries the
        // values the contributors wrote.
        return base.withExtensions(extensions.build());
    }
}
