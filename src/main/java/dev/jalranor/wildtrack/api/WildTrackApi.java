/*
 * Public entry point through which other code reaches WildTrack's services and registries. The
 * implementing object is read from the Fabric object share by the static get, so callers need the
 * wildtrack mod to have finished initializing first. Each accessor then hands back one service or
 * registry for locations, terrain, environment, surface, placement, classification, discovery,
 * worldgen or storage. Block search alone is optional: its default throws unless an implementation
 * overrides it.
 */
package dev.jalranor.wildtrack.api;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationService;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifierRegistry;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegionService;
import dev.jalranor.wildtrack.api.classification.WatercourseService;
import dev.jalranor.wildtrack.api.context.ContextKeyRegistry;
import dev.jalranor.wildtrack.api.context.PlacementContextContributorRegistry;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicyRegistry;
import dev.jalranor.wildtrack.api.discovery.DiscoveryService;
import dev.jalranor.wildtrack.api.environment.EnvironmentService;
import dev.jalranor.wildtrack.api.observation.ChunkAnalysisRegistry;
import dev.jalranor.wildtrack.api.placement.PlacementConditionDefinitionRegistry;
import dev.jalranor.wildtrack.api.placement.PlacementRuleRegistry;
import dev.jalranor.wildtrack.api.placement.PlacementService;
import dev.jalranor.wildtrack.api.provider.LocationProviderRegistry;
import dev.jalranor.wildtrack.api.query.BlockSearchService;
import dev.jalranor.wildtrack.api.query.LocationService;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationService;
import dev.jalranor.wildtrack.api.storage.StorageDataRegistry;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanService;
import dev.jalranor.wildtrack.api.surface.SurfaceService;
import dev.jalranor.wildtrack.api.terrain.TerrainService;
import dev.jalranor.wildtrack.api.worldgen.WorldgenService;

import net.fabricmc.loader.api.FabricLoader;

public interface WildTrackApi {

    /**
     * The mod initializer publishes under this key and get reads it, so both sides must use this
     * exact string.
     */
    String OBJECT_SHARE_KEY = "wildtrack:api";

    /**
     * Block pattern search service.
     *
     * @return the block search service.
     * @throws UnsupportedOperationException when the implementation does not provide block search.
     */
    default BlockSearchService blockSearch() {
        // Implementations that support pattern search must override this method, and callers
        // without support fail immediately instead of receiving null.
        throw new UnsupportedOperationException("Block pattern searches are not supported");
    }

    /**
     * Looks the object up on every call with no caching, so it only succeeds after the initializer
     * has stored it.
     */
    static WildTrackApi get() {
        // The share may hold nothing or an object of another type under this key, and the pattern
        // check below turns both cases into the same initialization error.
        var api = FabricLoader.getInstance().getObjectShare().get(OBJECT_SHARE_KEY);
        if (api instanceof WildTrackApi wildTrackApi) {
            return wildTrackApi;
        }

        throw new IllegalStateException("WildTrack API is not initialized. Declare a dependency on the wildtrack mod and access the API after mod initialization.");
    }

    LocationService locations();

    LocationProviderRegistry providers();

    ChunkAnalysisRegistry analyzers();

    TerrainService terrain();

    EnvironmentService environment();

    SurfaceService surface();

    PlacementService placement();

    PlacementRuleRegistry placementRules();

    PlacementConditionDefinitionRegistry placementConditionDefinitions();

    EnvironmentClassificationService classifications();

    EnvironmentClassifierRegistry environmentClassifiers();

    EnvironmentRegionService environmentRegions();

    WatercourseService watercourses();

    SubterraneanService subterranean();

    RuntimeObservationService runtimeObservations();

    ContextKeyRegistry contextKeys();

    PlacementContextContributorRegistry placementContextContributors();

    WorldgenService worldgen();

    DiscoveryService discoveries();

    DiscoveryPolicyRegistry discoveryPolicies();

    StorageDataRegistry storageData();

}
