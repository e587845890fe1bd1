/*
 * Builds every service behind the public API, registers the default providers, discovery policy,
 * condition definitions and classifiers, and then runs the server lifecycle. On server start it
 * clears in-memory state and restores persisted structures, POIs, aliases and discoveries. Each
 * chunk load or change captures immutable snapshots that feed the terrain, environment, surface,
 * watercourse, region and analysis services. Each end tick runs bounded batches of work: structure
 * reference checks, discovery updates, subterranean coverage planning and scans, region flushes,
 * analysis publication and persistence flushes. The loaded-chunk map, the structure round-robin
 * queue and two revision trackers are the state these paths share.
 */
package dev.jalranor.wildtrack.internal;

import dev.jalranor.wildtrack.WildTrack;
import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.classification.EnvironmentBoundaryEvidence;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationQuery;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationService;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifierRegistry;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegionService;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegions;
import dev.jalranor.wildtrack.api.classification.StandardEnvironmentTypes;
import dev.jalranor.wildtrack.api.classification.WatercourseFragment;
import dev.jalranor.wildtrack.api.classification.WatercourseService;
import dev.jalranor.wildtrack.api.context.ContextKeyRegistry;
import dev.jalranor.wildtrack.api.context.PlacementContextContributorRegistry;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicy;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicyRegistry;
import dev.jalranor.wildtrack.api.discovery.DiscoveryScope;
import dev.jalranor.wildtrack.api.discovery.DiscoveryService;
import dev.jalranor.wildtrack.api.environment.EnvironmentService;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.location.VanillaBiomeRegions;
import dev.jalranor.wildtrack.api.location.VanillaPoiLocations;
import dev.jalranor.wildtrack.api.location.VanillaStructureLocations;
import dev.jalranor.wildtrack.api.observation.AnalysisPriority;
import dev.jalranor.wildtrack.api.observation.ChunkAnalysisRegistry;
import dev.jalranor.wildtrack.api.observation.ObservationStage;
import dev.jalranor.wildtrack.api.placement.PlacementConditionDefinitionRegistry;
import dev.jalranor.wildtrack.api.placement.PlacementRuleRegistry;
import dev.jalranor.wildtrack.api.placement.PlacementService;
import dev.jalranor.wildtrack.api.placement.StandardPlacementConditionDefinitions;
import dev.jalranor.wildtrack.api.provider.LocationProviderRegistry;
import dev.jalranor.wildtrack.api.provider.ProviderCapability;
import dev.jalranor.wildtrack.api.provider.ProviderDescriptor;
import dev.jalranor.wildtrack.api.query.BlockSearchService;
import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.query.LocationService;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationLimits;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationService;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.api.storage.StorageDataRegistry;
import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQuery;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanService;
import dev.jalranor.wildtrack.api.surface.SurfaceChunkSnapshot;
import dev.jalranor.wildtrack.api.surface.SurfaceService;
import dev.jalranor.wildtrack.api.terrain.TerrainService;
import dev.jalranor.wildtrack.api.worldgen.WorldgenService;
import dev.jalranor.wildtrack.internal.analysis.AnalysisSchedulerBudget;
import dev.jalranor.wildtrack.internal.analysis.DefaultAnalysisScheduler;
import dev.jalranor.wildtrack.internal.classification.DefaultEnvironmentClassificationService;
import dev.jalranor.wildtrack.internal.classification.DefaultEnvironmentClassifierRegistry;
import dev.jalranor.wildtrack.internal.classification.DefaultEnvironmentRegionTracker;
import dev.jalranor.wildtrack.internal.classification.DefaultWatercourseService;
import dev.jalranor.wildtrack.internal.classification.EnvironmentBoundarySampler;
import dev.jalranor.wildtrack.internal.classification.StandardSurfaceEnvironmentClassifier;
import dev.jalranor.wildtrack.internal.classification.StandardTerrainEnvironmentClassifier;
import dev.jalranor.wildtrack.internal.classification.StandardWaterEnvironmentClassifier;
import dev.jalranor.wildtrack.internal.context.DefaultContextKeyRegistry;
import dev.jalranor.wildtrack.internal.context.DefaultPlacementContextContributorRegistry;
import dev.jalranor.wildtrack.internal.discovery.DefaultDiscoveryPolicyRegistry;
import dev.jalranor.wildtrack.internal.discovery.DefaultDiscoveryService;
import dev.jalranor.wildtrack.internal.discovery.DiscoveryNetworkBridge;
import dev.jalranor.wildtrack.internal.environment.DefaultEnvironmentService;
import dev.jalranor.wildtrack.internal.location.DefaultBlockSearchService;
import dev.jalranor.wildtrack.internal.location.DefaultLocationRuntime;
import dev.jalranor.wildtrack.internal.location.LocationMutationListener;
import dev.jalranor.wildtrack.internal.location.VanillaBiomeRegionProvider;
import dev.jalranor.wildtrack.internal.location.VanillaPoiProvider;
import dev.jalranor.wildtrack.internal.location.VanillaStructureProvider;
import dev.jalranor.wildtrack.internal.placement.DefaultPlacementConditionDefinitionRegistry;
import dev.jalranor.wildtrack.internal.placement.DefaultPlacementRuleRegistry;
import dev.jalranor.wildtrack.internal.placement.DefaultPlacementService;
import dev.jalranor.wildtrack.internal.runtime.RuntimeObservationDemandRegistry;
import dev.jalranor.wildtrack.internal.snapshot.ChunkRevisionTracker;
import dev.jalranor.wildtrack.internal.snapshot.ImmutableEnvironmentSnapshot;
import dev.jalranor.wildtrack.internal.snapshot.ImmutableSurfaceSnapshot;
import dev.jalranor.wildtrack.internal.storage.DefaultStorageDataRegistry;
import dev.jalranor.wildtrack.internal.storage.DiscoveryPersistenceService;
import dev.jalranor.wildtrack.internal.storage.EnvironmentPersistenceService;
import dev.jalranor.wildtrack.internal.storage.LocationAliasPersistenceService;
import dev.jalranor.wildtrack.internal.storage.PoiPersistenceService;
import dev.jalranor.wildtrack.internal.storage.StructurePersistenceService;
import dev.jalranor.wildtrack.internal.storage.SubterraneanPersistenceService;
import dev.jalranor.wildtrack.internal.subterranean.DefaultSubterraneanService;
import dev.jalranor.wildtrack.internal.subterranean.SubterraneanCoveragePlanner;
import dev.jalranor.wildtrack.internal.subterranean.SubterraneanScanScheduler;
import dev.jalranor.wildtrack.internal.surface.DefaultSurfaceService;
import dev.jalranor.wildtrack.internal.terrain.DefaultTerrainService;
import dev.jalranor.wildtrack.internal.worldgen.DefaultWorldgenService;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Holds per-server mutable state in plain HashMap, HashSet and ArrayDeque fields, which
 * onServerStarting, onServerStopping and the chunk callbacks clear or update.
 */
public final class DefaultWildTrackApi implements WildTrackApi {
    /**
     * Every environment snapshot taken in captureChunk records these four heightmaps.
     */
    private static final Set<Heightmap.Types> TERRAIN_HEIGHTMAPS = Set.of(
            Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.OCEAN_FLOOR,
            Heightmap.Types.MOTION_BLOCKING,
            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    /**
     * Caps how many analysis results analyzers.publishReady may publish in one end tick.
     */
    private static final int MAXIMUM_PUBLICATIONS_PER_TICK = 64;
    /**
     * Shared bound: the in-memory subterranean service and its persistence queue both receive it.
     */
    private static final int MAXIMUM_PENDING_PROFILE_WRITES = 1_024;
    private static final int MAXIMUM_PROFILE_WRITES_PER_TICK = 2;
    private static final int MAXIMUM_PLACEMENT_RULES = 4_096;
    private static final int MAXIMUM_CONDITION_DEFINITION_TYPES = 512;
    private static final int MAXIMUM_ENVIRONMENT_CLASSIFIERS = 256;
    private static final int MAXIMUM_CONTEXT_KEYS = 512;
    private static final int MAXIMUM_CONTEXT_CONTRIBUTORS = 256;
    /**
     * Both the biome region provider and the environment region tracker receive this observation
     * bound.
     */
    private static final int MAXIMUM_ENVIRONMENT_REGION_OBSERVATIONS = 8_192;
    private static final int MAXIMUM_ENVIRONMENT_REGION_FLUSHES_PER_TICK = 2;
    private static final int MAXIMUM_BIOME_REGION_FLUSHES_PER_TICK = 2;
    private static final int MAXIMUM_PENDING_ENVIRONMENT_WRITES = 2_048;
    private static final int MAXIMUM_ENVIRONMENT_WRITES_PER_TICK = 4;
    private static final int MAXIMUM_PENDING_BIOME_ALIASES = 2_048;
    private static final int MAXIMUM_BIOME_ALIAS_WRITES_PER_TICK = 64;
    private static final int MAXIMUM_PENDING_STRUCTURE_WRITES = 1_024;
    private static final int MAXIMUM_STRUCTURE_WRITES_PER_TICK = 4;
    private static final int MAXIMUM_PENDING_POI_WRITES = 2_048;
    private static final int MAXIMUM_POI_WRITES_PER_TICK = 8;
    private static final int MAXIMUM_DISCOVERY_POLICIES = 128;
    private static final int MAXIMUM_DISCOVERY_SUBJECTS = 4_096;
    private static final int MAXIMUM_DISCOVERIES_PER_SUBJECT = 16_384;
    private static final int MAXIMUM_DISCOVERY_LISTENERS = 256;
    private static final int MAXIMUM_PENDING_DISCOVERY_WRITES = 4_096;
    private static final int MAXIMUM_DISCOVERY_WRITES_PER_TICK = 16;
    private static final int MAXIMUM_STORAGE_DATA_KEYS = 256;
    /**
     * Handed only to DefaultEnvironmentRegionTracker as its membership threshold.
     */
    private static final double ENVIRONMENT_REGION_MEMBERSHIP_THRESHOLD = 0.55D;
    /**
     * These subterranean limits configure the scan scheduler's queue, volume and
     * completed-revision bookkeeping.
     */
    private static final int MAXIMUM_SUBTERRANEAN_SCAN_QUEUE = 256;
    private static final int MAXIMUM_SUBTERRANEAN_SCAN_VOLUMES = 320;
    private static final int MAXIMUM_SUBTERRANEAN_COMPLETED_REVISIONS = 8_192;
    /**
     * Passed to captureTick and publishReady each end tick as the per-tick layer and publication
     * budgets.
     */
    private static final int MAXIMUM_SUBTERRANEAN_LAYERS_PER_TICK = 16;
    private static final int MAXIMUM_SUBTERRANEAN_PUBLICATIONS_PER_TICK = 4;
    /**
     * The coverage planner picks an active radius between 2 and 6 chunks, aiming for about 512
     * active chunks.
     */
    private static final int MINIMUM_SUBTERRANEAN_ACTIVE_RADIUS = 2;
    private static final int MAXIMUM_SUBTERRANEAN_ACTIVE_RADIUS = 6;
    private static final int TARGET_SUBTERRANEAN_ACTIVE_CHUNKS = 512;
    /**
     * At most this many new scans are started by one updateSubterraneanCoverage pass. Chunks
     * already queued still get reprioritized.
     */
    private static final int MAXIMUM_NEW_SUBTERRANEAN_SCANS_PER_TICK = 8;
    /**
     * The five values are passed positionally into the runtime observation demand registry built
     * below.
     */
    private static final RuntimeObservationLimits RUNTIME_OBSERVATION_LIMITS = new RuntimeObservationLimits(
            128,
            16,
            4,
            1_200,
            256);

    /**
     * One object serves both locations() and providers(). Discoveries and the analysis scheduler
     * also take it as their location source.
     */
    private final DefaultLocationRuntime locations = new DefaultLocationRuntime();
    private final DefaultBlockSearchService blockSearch = new DefaultBlockSearchService();
    private final DefaultDiscoveryPolicyRegistry discoveryPolicies = new DefaultDiscoveryPolicyRegistry(
            MAXIMUM_DISCOVERY_POLICIES);
    /**
     * Field initializers run in declaration order, so locations and discoveryPolicies must stay
     * declared above this field.
     */
    private final DefaultDiscoveryService discoveries = new DefaultDiscoveryService(
            locations,
            discoveryPolicies,
            MAXIMUM_DISCOVERY_SUBJECTS,
            MAXIMUM_DISCOVERIES_PER_SUBJECT,
            MAXIMUM_DISCOVERY_LISTENERS);
    /**
     * Each of these four per-chunk services receives 4,096 as its constructor bound and is cleared
     * per chunk on unload.
     */
    private final DefaultTerrainService terrain = new DefaultTerrainService(4_096);
    private final DefaultEnvironmentService environment = new DefaultEnvironmentService(4_096);
    private final DefaultSurfaceService surface = new DefaultSurfaceService(4_096);
    private final DefaultWatercourseService watercourses = new DefaultWatercourseService(
            4_096);
    /**
     * revisions advances on every capture. subterraneanRevisions advances only when a change
     * affects the underground volume, and it is forgotten on unload.
     */
    private final ChunkRevisionTracker revisions = new ChunkRevisionTracker();
    private final ChunkRevisionTracker subterraneanRevisions = new ChunkRevisionTracker();
    /**
     * Worker count is max(1, min(2, processors - 1)): 8 processors give 2 threads, 2 give 1, and 1
     * gives max(1, 0) = 1. The daemon threads are named with a counter starting at 0 and do not
     * keep the JVM alive.
     */
    private final SubterraneanScanScheduler subterraneanScans = new SubterraneanScanScheduler(
            MAXIMUM_SUBTERRANEAN_SCAN_QUEUE,
            MAXIMUM_SUBTERRANEAN_SCAN_VOLUMES,
            MAXIMUM_SUBTERRANEAN_COMPLETED_REVISIONS,
            Executors.newFixedThreadPool(
                    Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() - 1)),
                    Thread.ofPlatform().name("wildtrack-subterranean-", 0L).daemon(true).factory()));
    private final SubterraneanCoveragePlanner subterraneanCoverage = new SubterraneanCoveragePlanner(
            MINIMUM_SUBTERRANEAN_ACTIVE_RADIUS,
            MAXIMUM_SUBTERRANEAN_ACTIVE_RADIUS,
            TARGET_SUBTERRANEAN_ACTIVE_CHUNKS);
    /**
     * Filled on chunk load and change, and emptied per chunk on unload. It is the candidate set
     * for coverage planning and the chunk lookup for the structure round-robin.
     */
    private final Map<SubterraneanCoveragePlanner.ChunkRef, LevelChunk> loadedChunks = new HashMap<>();
    /**
     * Round-robin queue of loaded chunks for structure reference checks. A chunk is appended only
     * when its map entry is new, so it appears once.
     */
    private final ArrayDeque<SubterraneanCoveragePlanner.ChunkRef> structureReferenceChunks = new ArrayDeque<>();
    /**
     * Rebuilt from scratch each tick as the planner's chunks plus the runtime-demanded chunks.
     */
    private final Set<SubterraneanCoveragePlanner.ChunkRef> activeSubterraneanChunks = new HashSet<>();
    private int activeSubterraneanRadius;
    /**
     * Reset to 0 on server start and pre-incremented each end tick, so the first tick is 1.
     */
    private long runtimeObservationTick;
    private final RuntimeObservationDemandRegistry runtimeObservations = new RuntimeObservationDemandRegistry(
            RUNTIME_OBSERVATION_LIMITS);
    /**
     * The first lambda answers progress queries using the chunk's current subterranean revision.
     * The second passes a profile's dimension, chunk and revision to the scheduler's
     * forgetCompleted.
     */
    private final DefaultSubterraneanService subterranean = new DefaultSubterraneanService(
            MAXIMUM_PENDING_PROFILE_WRITES,
            query -> subterraneanScans.scanProgress(
                    query.dimension(),
                    query.chunkPosition(),
                    subterraneanRevisions.currentRevision(
                            query.dimension(),
                            query.chunkPosition())),
            profile -> subterraneanScans.forgetCompleted(
                    profile.dimension(),
                    profile.chunkPosition(),
                    profile.revision()));
    private final DefaultPlacementRuleRegistry placementRules = new DefaultPlacementRuleRegistry(
            MAXIMUM_PLACEMENT_RULES);
    private final DefaultPlacementConditionDefinitionRegistry placementConditionDefinitions =
            new DefaultPlacementConditionDefinitionRegistry(MAXIMUM_CONDITION_DEFINITION_TYPES);
    private final DefaultEnvironmentClassifierRegistry environmentClassifiers =
            new DefaultEnvironmentClassifierRegistry(MAXIMUM_ENVIRONMENT_CLASSIFIERS);
    private final ContextKeyRegistry contextKeys =
            new DefaultContextKeyRegistry(MAXIMUM_CONTEXT_KEYS);
    private final PlacementContextContributorRegistry contextContributors =
            new DefaultPlacementContextContributorRegistry(MAXIMUM_CONTEXT_CONTRIBUTORS);
    /**
     * Classification reads the same terrain, environment and surface caches that captureChunk
     * fills, plus the registered classifiers.
     */
    private final DefaultEnvironmentClassificationService classifications =
            new DefaultEnvironmentClassificationService(
                    terrain,
                    environment,
                    surface,
                    environmentClassifiers);
    private final DefaultWorldgenService worldgen = new DefaultWorldgenService(
            environmentClassifiers,
            contextKeys,
            contextContributors);
    /**
     * These four are assigned in the constructor because each needs the provider handle returned
     * by locations.register.
     */
    private final DefaultEnvironmentRegionTracker environmentRegions;
    private final VanillaStructureProvider vanillaStructures;
    private final VanillaPoiProvider vanillaPois;
    private final VanillaBiomeRegionProvider biomeRegions;
    /**
     * Placement reads every per-chunk cache, including subterranean profiles and watercourses,
     * together with the context registries.
     */
    private final DefaultPlacementService placement = new DefaultPlacementService(
            terrain,
            environment,
            surface,
            subterranean,
            classifications,
            watercourses,
            contextKeys,
            contextContributors);
    /**
     * Each persistence service takes a pending-write cap and a per-tick write budget, and is
     * drained by flushTick at the end of every server tick.
     */
    private final SubterraneanPersistenceService subterraneanPersistence = new SubterraneanPersistenceService(
            MAXIMUM_PENDING_PROFILE_WRITES,
            MAXIMUM_PROFILE_WRITES_PER_TICK);
    private final EnvironmentPersistenceService environmentPersistence = new EnvironmentPersistenceService(
            MAXIMUM_PENDING_ENVIRONMENT_WRITES,
            MAXIMUM_ENVIRONMENT_WRITES_PER_TICK);
    private final LocationAliasPersistenceService biomeAliasPersistence = new LocationAliasPersistenceService(
            MAXIMUM_PENDING_BIOME_ALIASES,
            MAXIMUM_BIOME_ALIAS_WRITES_PER_TICK);
    private final StructurePersistenceService structurePersistence = new StructurePersistenceService(
            MAXIMUM_PENDING_STRUCTURE_WRITES,
            MAXIMUM_STRUCTURE_WRITES_PER_TICK);
    private final PoiPersistenceService poiPersistence = new PoiPersistenceService(
            MAXIMUM_PENDING_POI_WRITES,
            MAXIMUM_POI_WRITES_PER_TICK);
    private final DiscoveryPersistenceService discoveryPersistence = new DiscoveryPersistenceService(
            MAXIMUM_PENDING_DISCOVERY_WRITES,
            MAXIMUM_DISCOVERY_WRITES_PER_TICK);
    private final StorageDataRegistry storageData = new DefaultStorageDataRegistry(MAXIMUM_STORAGE_DATA_KEYS);
    /**
     * Stays null until registerDiscoveryNetworking is called.
     */
    private DiscoveryNetworkBridge discoveryNetwork;
    /**
     * The analysis pool uses the same sizing rule as the subterranean pool, in its own set of
     * daemon threads.
     */
    private final DefaultAnalysisScheduler analyzers = new DefaultAnalysisScheduler(
            locations,
            Executors.newFixedThreadPool(
                    Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() - 1)),
                    Thread.ofPlatform().name("wildtrack-analysis-", 0L).daemon(true).factory()),
            AnalysisSchedulerBudget.defaults());

    public DefaultWildTrackApi() {
        // Discoveries receive their persistence before any listener or policy can produce
        // discovery changes.
        discoveries.persistence(discoveryPersistence);
        // The listener routes every location mutation into discovery state. Publication and data
        // changes both re-evaluate the location.
        locations.addMutationListener(new LocationMutationListener() {
            @Override
            public void onPublished(LocationSnapshot location) {
                discoveries.dataChanged(location);
            }

            @Override
            public void onDataChanged(LocationSnapshot location) {
                discoveries.dataChanged(location);
            }

            @Override
            public void onMerged(LocationSnapshot canonical, Set<LocationId> replacedIds) {
                // Each replaced id is remapped to the canonical id in the canonical's dimension
                // before the canonical is re-evaluated, so records held under old ids carry over.
                replacedIds.forEach(alias -> discoveries.remap(
                        canonical.dimension(),
                        alias,
                        canonical.id()));
                discoveries.dataChanged(canonical);
            }

            @Override
            public void onRemoved(LocationSnapshot removed) {
                discoveries.dataRemoved(removed);
            }
        });
        // One default player-scope policy matching any location with 3D Euclidean distance. The
        // numeric arguments follow DiscoveryPolicy's constructor order.
        discoveryPolicies.register(new DiscoveryPolicy(
                Identifier.fromNamespaceAndPath("wildtrack", "nearby_locations"),
                DiscoveryScope.PLAYER,
                LocationSelector.any(),
                4.0D,
                7.0D,
                DistanceMetric.EUCLIDEAN_3D,
                0.0D));
        StandardPlacementConditionDefinitions.registerAll(placementConditionDefinitions);
        // The three standard classifiers are registered here, so classification works before any
        // add-on registers more.
        environmentClassifiers.register(new StandardSurfaceEnvironmentClassifier());
        environmentClassifiers.register(new StandardTerrainEnvironmentClassifier());
        environmentClassifiers.register(new StandardWaterEnvironmentClassifier());
        // Each built-in provider registers with version 1, the same two capabilities, and the
        // handle that locations.register returns. Its writes go to persistence through method
        // references.
        vanillaStructures = new VanillaStructureProvider(
                locations.register(new ProviderDescriptor(
                        VanillaStructureLocations.PROVIDER,
                        1,
                        Set.of(
                                ProviderCapability.PUBLISH_LOCATIONS,
                                ProviderCapability.LOADED_CHUNK_ANALYSIS))),
                structurePersistence::enqueue);
        // The structure provider also observes coverage events reported by the location runtime
        // for its provider id.
        locations.registerCoverageObserver(
                VanillaStructureLocations.PROVIDER,
                vanillaStructures::observeAvailable);
        vanillaPois = new VanillaPoiProvider(
                locations.register(new ProviderDescriptor(
                        VanillaPoiLocations.PROVIDER,
                        1,
                        Set.of(
                                ProviderCapability.PUBLISH_LOCATIONS,
                                ProviderCapability.LOADED_CHUNK_ANALYSIS))),
                poiPersistence::upsert,
                poiPersistence::delete);
        biomeRegions = new VanillaBiomeRegionProvider(
                locations.register(new ProviderDescriptor(
                        VanillaBiomeRegions.PROVIDER,
                        1,
                        Set.of(
                                ProviderCapability.PUBLISH_LOCATIONS,
                                ProviderCapability.LOADED_CHUNK_ANALYSIS))),
                MAXIMUM_ENVIRONMENT_REGION_OBSERVATIONS,
                biomeAliasPersistence::enqueue);
        // The region tracker persists alias merges through environmentPersistence.enqueueAlias,
        // and onServerStarting reads them back.
        environmentRegions = new DefaultEnvironmentRegionTracker(
                locations.register(new ProviderDescriptor(
                        EnvironmentRegions.PROVIDER,
                        1,
                        Set.of(
                                ProviderCapability.PUBLISH_LOCATIONS,
                                ProviderCapability.LOADED_CHUNK_ANALYSIS))),
                MAXIMUM_ENVIRONMENT_REGION_OBSERVATIONS,
                ENVIRONMENT_REGION_MEMBERSHIP_THRESHOLD,
                environmentPersistence::enqueueAlias);
    }

    @Override
    public LocationService locations() {
        return locations;
    }

    @Override
    public BlockSearchService blockSearch() {
        return blockSearch;
    }

    @Override
    public LocationProviderRegistry providers() {
        // Returns the same object as locations(), viewed as the provider registry.
        return locations;
    }

    @Override
    public ChunkAnalysisRegistry analyzers() {
        return analyzers;
    }

    @Override
    public TerrainService terrain() {
        return terrain;
    }

    @Override
    public EnvironmentService environment() {
        return environment;
    }

    @Override
    public SurfaceService surface() {
        return surface;
    }

    @Override
    public PlacementService placement() {
        return placement;
    }

    @Override
    public PlacementRuleRegistry placementRules() {
        return placementRules;
    }

    @Override
    public PlacementConditionDefinitionRegistry placementConditionDefinitions() {
        return placementConditionDefinitions;
    }

    @Override
    public EnvironmentClassificationService classifications() {
        return classifications;
    }

    @Override
    public EnvironmentClassifierRegistry environmentClassifiers() {
        return environmentClassifiers;
    }

    @Override
    public EnvironmentRegionService environmentRegions() {
        return environmentRegions;
    }

    @Override
    public WatercourseService watercourses() {
        return watercourses;
    }

    @Override
    public SubterraneanService subterranean() {
        return subterranean;
    }

    @Override
    public RuntimeObservationService runtimeObservations() {
        return runtimeObservations;
    }

    @Override
    public ContextKeyRegistry contextKeys() {
        return contextKeys;
    }

    @Override
    public PlacementContextContributorRegistry placementContextContributors() {
        return contextContributors;
    }

    @Override
    public WorldgenService worldgen() {
        return worldgen;
    }

    @Override
    public DiscoveryService discoveries() {
        return discoveries;
    }

    /**
     * Kept separate from the constructor. A second call replaces the stored bridge with a new
     * registration.
     */
    public void registerDiscoveryNetworking() {
        discoveryNetwork = DiscoveryNetworkBridge.register(discoveries);
    }

    @Override
    public DiscoveryPolicyRegistry discoveryPolicies() {
        return discoveryPolicies;
    }

    @Override
    public StorageDataRegistry storageData() {
        return storageData;
    }

    /**
     * Thin pass-throughs so lifecycle hooks can drive the worldgen service's automatic context
     * without its internals.
     */
    public DefaultWorldgenService.AutomaticStats prepareAutomaticWorldgenContext(
            ResourceKey<Level> dimension,
            ChunkPos origin,
            List<? extends ChunkAccess> chunks) {
        return worldgen.prepareAutomatic(dimension, origin, chunks);
    }

    public void releaseAutomaticWorldgenContext(ResourceKey<Level> dimension, ChunkPos chunk) {
        worldgen.releaseAutomatic(dimension, chunk);
    }

    public void resetAutomaticWorldgenSession() {
        worldgen.resetAutomaticSession();
    }

    /**
     * Publishes in memory first, then queues the profile for disk through the bounded per-tick
     * writer.
     */
    public void acceptSubterraneanProfile(SubterraneanProfile profile) {
        subterranean.accept(profile);
        subterraneanPersistence.enqueue(profile);
    }

    /**
     * Returns true only if persistence holds a profile for this dimension, chunk, revision and
     * fingerprint. That profile is accepted in memory but not re-enqueued, since it came from
     * disk.
     */
    public boolean restoreSubterraneanProfile(
            ServerLevel level,
            ChunkPos chunkPosition,
            long revision,
            ContentFingerprint fingerprint) {
        Optional<SubterraneanProfile> restored = subterraneanPersistence.restore(
                level.dimension(),
                chunkPosition,
                revision,
                fingerprint);
        restored.ifPresent(subterranean::accept);
        return restored.isPresent();
    }

    public void onServerStarting(MinecraftServer server) {
        // All in-memory state is reset before any persistence starts, so the restores below are
        // not wiped afterwards.
        structureReferenceChunks.clear();
        runtimeObservationTick = 0L;
        discoveries.resetAll();
        runtimeObservations.clear();
        loadedChunks.clear();
        activeSubterraneanChunks.clear();
        vanillaStructures.reset();
        vanillaPois.reset();
        biomeRegions.reset();
        environmentRegions.reset();
        locations.resetKnowledge();
        // Each persistence service starts under its own subdirectory of the world's data directory
        // under wildtrack.
        subterraneanPersistence.start(server.getWorldPath(LevelResource.DATA)
                .resolve("wildtrack")
                .resolve("subterranean"));
        List<VanillaStructureProvider.StoredStart> storedStructures =
                structurePersistence.start(server.getWorldPath(LevelResource.DATA)
                        .resolve("wildtrack")
                        .resolve("structures"));
        storedStructures.forEach(stored -> {
            // Stored dimensions are identifiers and are turned into dimension keys before being
            // handed to the provider.
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, stored.dimension());
            vanillaStructures.restore(dimension, stored);
        });
        List<VanillaPoiProvider.StoredPoi> storedPois =
                poiPersistence.start(server.getWorldPath(LevelResource.DATA)
                        .resolve("wildtrack")
                        .resolve("pois"));
        storedPois.forEach(stored -> vanillaPois.restore(
                ResourceKey.create(Registries.DIMENSION, stored.dimension()),
                stored));
        Map<LocationId, LocationId> restoredAliases =
                environmentPersistence.start(server.getWorldPath(LevelResource.DATA)
                        .resolve("wildtrack")
                        .resolve("environment"));
        // Restores the alias map in the location runtime first, then tells the tracker which old
        // ids are retired (the map's keys).
        locations.restoreAliases(EnvironmentRegions.PROVIDER, restoredAliases);
        environmentRegions.restoreRetiredAliases(restoredAliases.keySet());
        Map<LocationId, LocationId> restoredBiomeAliases =
                biomeAliasPersistence.start(server.getWorldPath(LevelResource.DATA)
                        .resolve("wildtrack")
                        .resolve("biome_regions"));
        locations.restoreAliases(VanillaBiomeRegions.PROVIDER, restoredBiomeAliases);
        biomeRegions.restoreRetiredAliases(restoredBiomeAliases.keySet());
        // Discoveries are restored last, after locations and aliases are back in place.
        discoveryPersistence.start(server.getWorldPath(LevelResource.DATA)
                        .resolve("wildtrack")
                        .resolve("discoveries"))
                .forEach(discoveries::restore);
    }

    public void onServerStopping(MinecraftServer server) {
        structureReferenceChunks.clear();
        // Every persistence service is stopped before any status is logged, so one warning does
        // not delay the other shutdowns.
        SubterraneanPersistenceService.Status status = subterraneanPersistence.stop();
        EnvironmentPersistenceService.Status environmentStatus = environmentPersistence.stop();
        LocationAliasPersistenceService.Status biomeAliasStatus = biomeAliasPersistence.stop();
        StructurePersistenceService.Status structureStatus = structurePersistence.stop();
        PoiPersistenceService.Status poiStatus = poiPersistence.stop();
        DiscoveryPersistenceService.Status discoveryStatus = discoveryPersistence.stop();
        // Warns only when a status reports pending writes or a non-zero failure, drop or load
        // count. A clean stop logs nothing.
        if (status.pendingWrites() > 0
                || status.writeFailures() > 0L
                || status.loadFailures() > 0L) {
            WildTrack.LOGGER.warn(
                    "WildTrack subterranean persistence stopped with pending={}, writeFailures={}, loadFailures={}",
                    status.pendingWrites(),
                    status.writeFailures(),
                    status.loadFailures());
        }
        if (environmentStatus.pendingWrites() > 0
                || environmentStatus.pendingAliasWrites() > 0
                || environmentStatus.writeFailures() > 0L
                || environmentStatus.loadFailures() > 0L
                || environmentStatus.aliasFailures() > 0L
                || environmentStatus.aliasDropped() > 0L) {
            WildTrack.LOGGER.warn(
                    "WildTrack environment persistence stopped with pending={}, aliasPending={}, writeFailures={}, loadFailures={}, aliasFailures={}, aliasDropped={}",
                    environmentStatus.pendingWrites(),
                    environmentStatus.pendingAliasWrites(),
                    environmentStatus.writeFailures(),
                    environmentStatus.loadFailures(),
                    environmentStatus.aliasFailures(),
                    environmentStatus.aliasDropped());
        }
        if (biomeAliasStatus.pendingWrites() > 0
                || biomeAliasStatus.failures() > 0L
                || biomeAliasStatus.dropped() > 0L) {
            WildTrack.LOGGER.warn(
                    "WildTrack biome alias persistence stopped with pending={}, failures={}, dropped={}",
                    biomeAliasStatus.pendingWrites(),
                    biomeAliasStatus.failures(),
                    biomeAliasStatus.dropped());
        }
        if (structureStatus.pendingWrites() > 0 || structureStatus.failures() > 0L) {
            WildTrack.LOGGER.warn(
                    "WildTrack structure persistence stopped with pending={}, failures={}",
                    structureStatus.pendingWrites(),
                    structureStatus.failures());
        }
        if (poiStatus.pendingWrites() > 0 || poiStatus.failures() > 0L) {
            WildTrack.LOGGER.warn(
                    "WildTrack POI persistence stopped with pending={}, failures={}",
                    poiStatus.pendingWrites(),
                    poiStatus.failures());
        }
        if (discoveryStatus.pendingWrites() > 0 || discoveryStatus.failures() > 0L) {
            WildTrack.LOGGER.warn(
                    "WildTrack discovery persistence stopped with pending={}, failures={}",
                    discoveryStatus.pendingWrites(),
                    discoveryStatus.failures());
        }
        // Runtime demand and chunk sets are cleared here, while providers and trackers are reset
        // on the next server start.
        runtimeObservations.clear();
        loadedChunks.clear();
        activeSubterraneanChunks.clear();
    }

    public void onChunkLoaded(ServerLevel level, LevelChunk chunk) {
        SubterraneanCoveragePlanner.ChunkRef reference = chunkRef(level, chunk.getPos());
        // put returns null only for a chunk not yet in the map, which keeps each chunk once in the
        // round-robin queue.
        if (loadedChunks.put(reference, chunk) == null) {
            structureReferenceChunks.addLast(reference);
        }
        vanillaStructures.observe(level, chunk);
        vanillaPois.observe(level, chunk.getPos());
        // Any persisted region observation for the chunk is fed to the tracker before captureChunk
        // adds a fresh one.
        environmentPersistence.restore(level.dimension(), chunk.getPos())
                .ifPresent(environmentRegions::observe);
        // A freshly loaded chunk always counts as changing its underground volume, so it gets a
        // new subterranean revision.
        captureChunk(level, chunk, AnalysisPriority.LOADED, true);
    }

    public void onChunkChanged(
            ServerLevel level,
            LevelChunk chunk,
            boolean affectsSubterraneanVolume) {
        // Refreshes the stored chunk object without touching the round-robin queue. The caller's
        // flag decides whether the subterranean revision advances.
        loadedChunks.put(chunkRef(level, chunk.getPos()), chunk);
        vanillaPois.observe(level, chunk.getPos());
        captureChunk(level, chunk, AnalysisPriority.LOADED, affectsSubterraneanVolume);
    }

    private void captureChunk(
            ServerLevel level,
            LevelChunk chunk,
            AnalysisPriority priority,
            boolean affectsSubterraneanVolume) {
        // The surface revision advances on every capture and is shared by the environment and
        // surface snapshots and the region observation.
        long revision = revisions.markChanged(level.dimension(), chunk.getPos());
        long subterraneanRevision = subterraneanRevisions.currentRevision(level.dimension(), chunk.getPos());
        if (affectsSubterraneanVolume) {
            // When the underground volume changed, the revision advances and the cached profile is
            // dropped, so queries stop returning a profile for the old revision.
            subterraneanRevision = subterraneanRevisions.markChanged(level.dimension(), chunk.getPos());
            subterranean.forget(level.dimension(), chunk.getPos());
        }
        ImmutableEnvironmentSnapshot snapshot = ImmutableEnvironmentSnapshot.capture(
                level.dimension(),
                chunk,
                revision,
                ObservationStage.COMPLETE,
                TERRAIN_HEIGHTMAPS);
        // Terrain and environment caches are filled before the region observation, which
        // classifies using them.
        terrain.accept(snapshot);
        environment.accept(snapshot);
        biomeRegions.observe(snapshot);
        ImmutableSurfaceSnapshot surfaceSnapshot = ImmutableSurfaceSnapshot.capture(
                level.dimension(),
                chunk,
                revision);
        surface.accept(surfaceSnapshot);
        // Watercourses must accept before observeEnvironmentRegion, which queries the watercourse
        // fragment for this chunk.
        watercourses.accept(surfaceSnapshot, snapshot);
        observeEnvironmentRegion(level, chunk, surfaceSnapshot, revision);
        // Analysis is scheduled last, after every cache holds the new revision.
        analyzers.schedule(snapshot, priority);
    }

    /**
     * Scans are paused rather than cancelled, while per-chunk caches and the subterranean revision
     * counter are dropped. The surface revision counter is kept, so the first capture after a
     * reload replaces the region cells kept from before. ArrayDeque.remove is linear in the queue
     * length.
     */
    public void onChunkUnloaded(ServerLevel level, LevelChunk chunk) {
        SubterraneanCoveragePlanner.ChunkRef reference = chunkRef(level, chunk.getPos());
        // Removing the chunk from the map also keeps updateSubterraneanCoverage from scheduling it
        // and the round-robin from checking it.
        loadedChunks.remove(reference);
        structureReferenceChunks.remove(reference);
        activeSubterraneanChunks.remove(reference);
        subterraneanScans.pause(level.dimension(), chunk.getPos());
        terrain.forget(level.dimension(), chunk.getPos());
        environment.forget(level.dimension(), chunk.getPos());
        surface.forget(level.dimension(), chunk.getPos());
        watercourses.forget(level.dimension(), chunk.getPos());
        subterranean.forget(level.dimension(), chunk.getPos());
        subterraneanRevisions.forget(level.dimension(), chunk.getPos());
    }

    public void onPlayerDisconnected(UUID player) {
        discoveries.playerDisconnected(player);
    }

    public void onEndServerTick(MinecraftServer server) {
        // At most 8 queued chunks are checked per tick. With 20 queued, the first 8 are taken and
        // rotated to the back.
        int structureSources = Math.min(8, structureReferenceChunks.size());
        for (int index = 0; index < structureSources; index++) {
            SubterraneanCoveragePlanner.ChunkRef reference = structureReferenceChunks.removeFirst();
            // A reference whose chunk is gone is dropped by not re-appending it. A chunk whose
            // level cannot be found is kept but skipped this tick.
            LevelChunk chunk = loadedChunks.get(reference);
            if (chunk != null) {
                structureReferenceChunks.addLast(reference);
                ServerLevel level = server.getLevel(reference.dimension());
                if (level != null) {
                    vanillaStructures.observeReferences(level, chunk, 128);
                }
            }
        }
        // With the pre-increment, discovery updates run on ticks 10, 20, 30, and so on.
        runtimeObservations.advanceTo(++runtimeObservationTick);
        if (runtimeObservationTick % 10L == 0L) {
            server.getPlayerList().getPlayers().forEach(player -> discoveries.update(
                    player.getUUID(),
                    player.level().dimension(),
                    player.position()));
        }
        // Coverage planning runs before captureTick, so scans scheduled this tick can start
        // capturing in the same tick.
        updateSubterraneanCoverage(server);
        subterraneanScans.captureTick(MAXIMUM_SUBTERRANEAN_LAYERS_PER_TICK);
        // Hands up to 4 ready profiles per tick to acceptScannedSubterraneanProfile, along with
        // the subterranean revision tracker.
        subterraneanScans.publishReady(
                subterraneanRevisions,
                this::acceptScannedSubterraneanProfile,
                MAXIMUM_SUBTERRANEAN_PUBLICATIONS_PER_TICK);
        environmentRegions.flush(MAXIMUM_ENVIRONMENT_REGION_FLUSHES_PER_TICK);
        biomeRegions.flush(MAXIMUM_BIOME_REGION_FLUSHES_PER_TICK);
        analyzers.publishReady(revisions, MAXIMUM_PUBLICATIONS_PER_TICK);
        // Persistence flushes run last, so writes enqueued earlier in this tick, such as new
        // profiles, are eligible right away.
        subterraneanPersistence.flushTick();
        environmentPersistence.flushTick();
        biomeAliasPersistence.flushTick();
        structurePersistence.flushTick();
        poiPersistence.flushTick();
        discoveryPersistence.flushTick();
    }

    private void updateSubterraneanCoverage(MinecraftServer server) {
        // Each online player's current chunk is a planning center.
        List<SubterraneanCoveragePlanner.ChunkRef> centers = server.getPlayerList().getPlayers().stream()
                .map(player -> chunkRef(player.level(), player.chunkPosition()))
                .toList();
        SubterraneanCoveragePlanner.Plan plan = subterraneanCoverage.plan(centers, loadedChunks.keySet());
        List<SubterraneanCoveragePlanner.ChunkRef> demanded = runtimeObservations.subterraneanTargets(loadedChunks.keySet());
        Set<SubterraneanCoveragePlanner.ChunkRef> nextActive = new HashSet<>(plan.chunks());
        nextActive.addAll(demanded);
        activeSubterraneanChunks.clear();
        activeSubterraneanChunks.addAll(nextActive);
        activeSubterraneanRadius = plan.radius();

        // The LinkedHashSet keeps each chunk at its first position: planner targets at distance 0
        // first, then demanded chunks, then all targets. Targets A(0), B(1), C(2) and demands D, B
        // give A, D, B, C.
        LinkedHashSet<SubterraneanCoveragePlanner.ChunkRef> ordered = new LinkedHashSet<>();
        plan.targets().stream()
                .filter(target -> target.distance() == 0)
                .map(SubterraneanCoveragePlanner.Target::chunk)
                .forEach(ordered::add);
        ordered.addAll(demanded);
        plan.targets().stream()
                .map(SubterraneanCoveragePlanner.Target::chunk)
                .forEach(ordered::add);

        int scheduled = 0;
        for (SubterraneanCoveragePlanner.ChunkRef reference : ordered) {
            LevelChunk chunk = loadedChunks.get(reference);
            if (chunk == null) {
                continue;
            }
            long revision = subterraneanRevisions.currentRevision(reference.dimension(), reference.chunk());
            // A profile counts as current only if its revision equals the chunk's current
            // subterranean revision.
            boolean profileCurrent = subterranean.query(new SubterraneanQuery(
                            reference.dimension(),
                            reference.chunk()))
                    .profile()
                    .filter(profile -> profile.revision() == revision)
                    .isPresent();
            boolean priority = centers.contains(reference) || demanded.contains(reference);
            // Priority chunks are scheduled even when the queue is full. The loop stops at the
            // first non-priority chunk that finds no capacity.
            if (!priority && !subterraneanScans.hasQueueCapacity()) {
                break;
            }
            // Short-circuit order means scheduleSubterraneanScan runs only for stale, unknown
            // revisions while fewer than 8 scans have started this tick.
            if (!profileCurrent
                    && !subterraneanScans.knows(reference.dimension(), reference.chunk(), revision)
                    && scheduled < MAXIMUM_NEW_SUBTERRANEAN_SCANS_PER_TICK
                    && scheduleSubterraneanScan((ServerLevel) chunk.getLevel(), chunk, revision, priority)) {
                scheduled++;
            }
            // Player chunks are reprioritized every tick, whether or not a scan was started just
            // now.
            if (centers.contains(reference)) {
                subterraneanScans.prioritize(reference.dimension(), reference.chunk());
            }
        }
    }

    private static SubterraneanCoveragePlanner.ChunkRef chunkRef(ServerLevel level, ChunkPos chunk) {
        return new SubterraneanCoveragePlanner.ChunkRef(level.dimension(), chunk);
    }

    private boolean scheduleSubterraneanScan(
            ServerLevel level,
            LevelChunk chunk,
            long revision,
            boolean priority) {
        // A revision below 1 is never scheduled.
        if (revision < 1L) {
            return false;
        }
        // Starting at the chunk floor keeps the upper bound from ever dropping below it. Heights
        // are stored row by row in z, so x = 3, z = 2 lands at index 35. The heightmap gives the
        // top block's own Y, so the surface height is the first open Y above it.
        int scanTop = chunk.getMinY();
        int[] surfaceHeights = new int[16 * 16];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int surfaceY = chunk.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x,
                        z) + 1;
                surfaceHeights[z * 16 + x] = surfaceY;
                scanTop = Math.max(scanTop, surfaceY);
            }
        }
        // The upper bound is one above the highest surface height. If the tallest column's top
        // block is at Y 70, its surface height is 71 and the bound passed is 72.
        return priority
                ? subterraneanScans.schedulePriority(
                        level,
                        chunk,
                        revision,
                        chunk.getMinY(),
                        scanTop + 1,
                        surfaceHeights)
                : subterraneanScans.schedule(
                        level,
                        chunk,
                        revision,
                        chunk.getMinY(),
                        scanTop + 1,
                        surfaceHeights);
    }

    private void acceptScannedSubterraneanProfile(SubterraneanProfile profile) {
        // A stored profile with the same revision and fingerprint is preferred over the fresh scan.
        Optional<SubterraneanProfile> restored = subterraneanPersistence.restore(
                profile.dimension(),
                profile.chunkPosition(),
                profile.revision(),
                profile.contentFingerprint());
        // The restored path skips re-enqueueing. The fresh path goes through
        // acceptSubterraneanProfile, which also queues the write.
        if (restored.isPresent()) {
            subterranean.accept(restored.orElseThrow());
        } else {
            acceptSubterraneanProfile(profile);
        }
    }

    private void observeEnvironmentRegion(
            ServerLevel level,
            LevelChunk chunk,
            SurfaceChunkSnapshot surfaceSnapshot,
            long revision) {
        // Starting from MAX_VALUE and MIN_VALUE lets the first of the 256 cells set both bounds.
        int minimumY = Integer.MAX_VALUE;
        int maximumY = Integer.MIN_VALUE;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int topY = surfaceSnapshot.cell(x, z).topY();
                minimumY = Math.min(minimumY, topY);
                maximumY = Math.max(maximumY, topY);
            }
        }

        LinkedHashMap<Identifier, Double> confidences = new LinkedHashMap<>();
        // Classifies around the chunk's center block, at offset 8 on each axis. Classifications
        // without a confidence are skipped, and repeated types keep their highest value: forest
        // 0.4 then 0.7 gives 0.7.
        classifications.classify(new EnvironmentClassificationQuery(
                        level.dimension(),
                        chunk.getPos().getMinBlockX() + 8,
                        chunk.getPos().getMinBlockZ() + 8,
                        7,
                        Heightmap.Types.WORLD_SURFACE))
                .classifications()
                .forEach(classification -> classification.confidence()
                        .ifPresent(confidence -> confidences.merge(
                                classification.environmentType(),
                                confidence,
                                Math::max)));
        // A watercourse fragment replaces the river confidence and boundary evidence.
        Optional<WatercourseFragment> watercourse = watercourses.query(level.dimension(), chunk.getPos()).fragment();
        watercourse.ifPresent(fragment -> confidences.put(
                StandardEnvironmentTypes.RIVER,
                fragment.confidence()));
        // Boundary evidence is sampled for every type that has a confidence, in the map's
        // insertion order. Its copy lets the river entry be overwritten below.
        LinkedHashMap<Identifier, EnvironmentBoundaryEvidence> boundaries =
                new LinkedHashMap<>(EnvironmentBoundarySampler.sample(surfaceSnapshot, confidences.keySet()));
        watercourse.ifPresent(fragment -> boundaries.put(
                StandardEnvironmentTypes.RIVER,
                fragment.boundaryEvidence()));

        DefaultEnvironmentRegionTracker.CellObservation observation =
                new DefaultEnvironmentRegionTracker.CellObservation(
                        level.dimension(),
                        chunk.getPos(),
                        revision,
                        minimumY,
                        maximumY,
                        confidences,
                        boundaries);
        // The same observation object goes to the live tracker and to the environment persistence
        // queue.
        environmentRegions.observe(observation);
        environmentPersistence.enqueue(observation);
    }
}
