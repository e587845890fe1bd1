package dev.jalranor.wildtrack.internal.worldgen;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationService;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifierRegistry;
import dev.jalranor.wildtrack.api.classification.WatercourseService;
import dev.jalranor.wildtrack.api.context.ContextKeyRegistry;
import dev.jalranor.wildtrack.api.context.PlacementContextContributor;
import dev.jalranor.wildtrack.api.context.PlacementContextContributorRegistry;
import dev.jalranor.wildtrack.api.environment.EnvironmentService;
import dev.jalranor.wildtrack.api.observation.ObservationStage;
import dev.jalranor.wildtrack.api.placement.PlacementService;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanService;
import dev.jalranor.wildtrack.api.surface.SurfaceService;
import dev.jalranor.wildtrack.api.terrain.TerrainService;
import dev.jalranor.wildtrack.api.worldgen.WorldgenAnchorPlan;
import dev.jalranor.wildtrack.api.worldgen.WorldgenAnchorRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenCandidateService;
import dev.jalranor.wildtrack.api.worldgen.WorldgenCapability;
import dev.jalranor.wildtrack.api.worldgen.WorldgenContext;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRelativeAnchorPlan;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRelativeAnchorRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenService;
import dev.jalranor.wildtrack.internal.classification.DefaultEnvironmentClassificationService;
import dev.jalranor.wildtrack.internal.classification.DefaultEnvironmentClassifierRegistry;
import dev.jalranor.wildtrack.internal.classification.DefaultWatercourseService;
import dev.jalranor.wildtrack.internal.context.DefaultContextKeyRegistry;
import dev.jalranor.wildtrack.internal.context.DefaultPlacementContextContributorRegistry;
import dev.jalranor.wildtrack.internal.environment.DefaultEnvironmentService;
import dev.jalranor.wildtrack.internal.placement.DefaultPlacementService;
import dev.jalranor.wildtrack.internal.snapshot.ImmutableEnvironmentSnapshot;
import dev.jalranor.wildtrack.internal.snapshot.ImmutableSurfaceSnapshot;
import dev.jalranor.wildtrack.internal.subterranean.DefaultSubterraneanService;
import dev.jalranor.wildtrack.internal.surface.DefaultSurfaceService;
import dev.jalranor.wildtrack.internal.terrain.DefaultTerrainService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public final class DefaultWorldgenService implements WorldgenService {
    /**
     * Cap on cached automatic contexts. Beyond it, the least recently accessed entry is evicted.
     */
    private static final int MAXIMUM_PREPARED_CONTEXTS = 1024;

    /**
     * Always part of automaticCapabilities(), whatever consumers ask for.
     */
    private static final Set<WorldgenCapability> BASE_AUTOMATIC_CAPABILITIES = Set.of(
            WorldgenCapability.TERRAIN,
            WorldgenCapability.BIOMES,
            WorldgenCapability.SURFACE
    );
    private final EnvironmentClassifierRegistry classifiers;
    private final ContextKeyRegistry contextKeys;
    private final PlacementContextContributorRegistry contextContributors;
    private final DeterministicWorldgenAnchorPlanner anchorPlanner = new DeterministicWorldgenAnchorPlanner();
    /**
     * One entry per consumer. A repeat request from the same consumer replaces its earlier set.
     */
    private final Map<Identifier, Set<WorldgenCapability>> automaticDemands = new LinkedHashMap<>();

    /**
     * Access order (third argument true), so prepared() lookups also refresh an entry, and the
     * first key is the least recently used.
     */
    private final LinkedHashMap<PreparedKey, WorldgenContext> prepared =
            new LinkedHashMap<>(32, 0.75F, true);

    /**
     * Set by the first prepareAutomatic call and never cleared here, not even by
     * resetAutomaticSession.
     */
    private boolean automaticDemandsFrozen;
    private long automaticContextsPrepared;

    public DefaultWorldgenService(EnvironmentClassifierRegistry classifiers) {
        this(classifiers, new DefaultContextKeyRegistry(1), new DefaultPlacementContextContributorRegistry(1));
    }

    public DefaultWorldgenService(
            EnvironmentClassifierRegistry classifiers,
            ContextKeyRegistry contextKeys,
            PlacementContextContributorRegistry contextContributors
    ) {
        this.classifiers = Objects.requireNonNull(classifiers, "classifiers");
        this.contextKeys = Objects.requireNonNull(contextKeys, "contextKeys");
        this.contextContributors = Objects.requireNonNull(contextContributors, "contextContributors");
    }

    @Override
    public WorldgenContext capture(WorldgenRequest request) {
        Objects.requireNonNull(request, "request");

        // Every service is created afresh, sized to the chunk count, and only sees the chunks in
        // this request.
        int capacity = request.chunks().size();
        DefaultTerrainService terrain = new DefaultTerrainService(capacity);
        DefaultEnvironmentService environment = new DefaultEnvironmentService(capacity);
        DefaultSurfaceService surface = new DefaultSurfaceService(capacity);
        DefaultWatercourseService watercourses = new DefaultWatercourseService(capacity);
        DefaultSubterraneanService subterranean = new DefaultSubterraneanService(capacity);
        Set<ChunkPos> positions = new HashSet<>();
        // The environment field reads WORLD_SURFACE, so it is captured whatever the request names.
        Set<Heightmap.Types> heightmaps = new HashSet<>(request.heightmaps());
        heightmaps.add(Heightmap.Types.WORLD_SURFACE);

        request.chunks().forEach(chunk -> {
            ImmutableEnvironmentSnapshot environmentSnapshot = ImmutableEnvironmentSnapshot.capture(
                    request.dimension(),
                    chunk,
                    0L,
                    request.phase(),
                    heightmaps
            );
            terrain.accept(environmentSnapshot);
            environment.accept(environmentSnapshot);

            // Surface and watercourse data are filled only when SURFACE is requested. Otherwise
            // those services are still wired in but stay empty.
            if (request.requestedCapabilities().contains(WorldgenCapability.SURFACE)) {
                ImmutableSurfaceSnapshot surfaceSnapshot = ImmutableSurfaceSnapshot.capture(
                        request.dimension(),
                        chunk,
                        0L
                );
                surface.accept(surfaceSnapshot);
                watercourses.accept(surfaceSnapshot, environmentSnapshot);
            }
            // Subterranean data likewise needs SUBTERRANEAN. Terrain and environment are always
            // filled.
            if (request.requestedCapabilities().contains(WorldgenCapability.SUBTERRANEAN)) {
                subterranean.accept(WorldgenSubterraneanCapture.capture(
                        request.dimension(),
                        chunk
                ));
            }
            positions.add(chunk.getPos());
        });

        // Classifiers and contributors are copied into new registries, so ones registered after
        // capture do not reach this context. Capacity is at least one even when none are
        // registered.
        DefaultEnvironmentClassifierRegistry capturedClassifiers = new DefaultEnvironmentClassifierRegistry(
                Math.max(1, classifiers.size())
        );
        classifiers.classifiers().forEach(capturedClassifiers::register);

        DefaultEnvironmentClassificationService classifications = new DefaultEnvironmentClassificationService(
                terrain,
                environment,
                surface,
                capturedClassifiers
        );
        List<PlacementContextContributor> contributorSnapshot = contextContributors.contributors();
        DefaultPlacementContextContributorRegistry capturedContributors =
                new DefaultPlacementContextContributorRegistry(Math.max(1, contributorSnapshot.size()));
        contributorSnapshot.forEach(capturedContributors::register);
        PlacementService placements = new DefaultPlacementService(
                terrain,
                environment,
                surface,
                subterranean,
                classifications,
                watercourses,
                contextKeys,
                capturedContributors
        );
        DefaultWorldgenCandidateService candidates = new DefaultWorldgenCandidateService(terrain);

        return new Context(
                request.phase(),
                request.requestedCapabilities(),
                positions,
                terrain,
                environment,
                surface,
                subterranean,
                classifications,
                watercourses,
                candidates,
                placements
        );
    }

    @Override
    public WorldgenAnchorPlan planAnchor(WorldgenAnchorRequest request) {
        return anchorPlanner.plan(request);
    }

    @Override
    public List<WorldgenAnchorPlan> planAnchorsAround(WorldgenAnchorRequest request, int regionRadius) {
        return anchorPlanner.planAround(request, regionRadius);
    }

    @Override
    public WorldgenRelativeAnchorPlan planRelativeAnchor(WorldgenRelativeAnchorRequest request) {
        return anchorPlanner.planRelative(request);
    }

    @Override
    public synchronized void requestAutomaticCapabilities(
            Identifier consumerId,
            Set<WorldgenCapability> capabilities
    ) {
        Objects.requireNonNull(consumerId, "consumerId");
        // Demands must be in before the first automatic context is captured, since every later
        // context uses the capability set read at that point.
        if (automaticDemandsFrozen) {
            throw new IllegalStateException(
                    "Automatic worldgen capabilities are frozen after generation starts"
            );
        }
        // Set.copyOf detaches the caller's set and rejects a null set or null elements.
        automaticDemands.put(consumerId, Set.copyOf(capabilities));
    }

    @Override
    public synchronized Set<WorldgenCapability> automaticCapabilities() {
        Set<WorldgenCapability> capabilities = new HashSet<>(BASE_AUTOMATIC_CAPABILITIES);
        automaticDemands.values().forEach(capabilities::addAll);
        return Set.copyOf(capabilities);
    }

    @Override
    public synchronized Optional<WorldgenContext> prepared(ResourceKey<Level> dimension, ChunkPos chunk) {
        return Optional.ofNullable(prepared.get(new PreparedKey(
                Objects.requireNonNull(dimension, "dimension"),
                Objects.requireNonNull(chunk, "chunk")
        )));
    }

    public AutomaticStats prepareAutomatic(
            ResourceKey<Level> dimension,
            ChunkPos origin,
            List<? extends ChunkAccess> chunks
    ) {
        Set<WorldgenCapability> capabilities;
        // Freezing and reading capabilities under one lock means no demand can slip in after the
        // set is fixed.
        synchronized (this) {
            automaticDemandsFrozen = true;
            capabilities = automaticCapabilities();
        }

        // Capture runs outside the lock, so slow snapshotting does not block lookups or releases
        // on other threads. The entry is keyed by origin alone, even when more chunks are
        // captured.
        WorldgenContext context = capture(new WorldgenRequest(
                dimension,
                ObservationStage.CARVERS,
                chunks,
                Set.copyOf(ChunkStatus.FINAL_HEIGHTMAPS),
                capabilities
        ));

        synchronized (this) {
            prepared.put(new PreparedKey(dimension, origin), context);
            // Counts every preparation, including ones later evicted or released.
            automaticContextsPrepared++;
            // Evicts from the front, which with access order is the least recently used context.
            while (prepared.size() > MAXIMUM_PREPARED_CONTEXTS) {
                prepared.remove(prepared.keySet().iterator().next());
            }
            return automaticStats();
        }
    }

    /**
     * Removing an absent key is a no-op, so release may follow a failed or evicted preparation.
     */
    public synchronized void releaseAutomatic(ResourceKey<Level> dimension, ChunkPos chunk) {
        prepared.remove(new PreparedKey(dimension, chunk));
    }

    public synchronized AutomaticStats automaticStats() {
        return new AutomaticStats(
                automaticContextsPrepared,
                prepared.size(),
                automaticDemands.size(),
                automaticDemandsFrozen
        );
    }

    /**
     * Clears contexts and the counter only. Consumer demands and the frozen flag survive, so
     * capabilities fixed in an earlier session stay in force.
     */
    public synchronized void resetAutomaticSession() {
        prepared.clear();
        automaticContextsPrepared = 0L;
    }

    public record AutomaticStats(
            long preparedTotal,
            int activeContexts,
            int consumers,
            boolean frozen
    ) {
    }

    private record PreparedKey(ResourceKey<Level> dimension, ChunkPos chunk) {
        private PreparedKey {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }
    }

    private record Context(
            ObservationStage phase,
            Set<WorldgenCapability> capabilities,
            Set<ChunkPos> availableChunks,
            TerrainService terrain,
            EnvironmentService environment,
            SurfaceService surface,
            SubterraneanService subterranean,
            EnvironmentClassificationService classifications,
            WatercourseService watercourses,
            WorldgenCandidateService candidates,
            PlacementService placements
    ) implements WorldgenContext {
        private Context {
            Objects.requireNonNull(phase, "phase");
            // Copies, so later changes to the caller's sets do not show through the context.
            capabilities = Set.copyOf(capabilities);
            availableChunks = Set.copyOf(availableChunks);
            Objects.requireNonNull(terrain, "terrain");
            Objects.requireNonNull(environment, "environment");
            Objects.requireNonNull(surface, "surface");
            Objects.requireNonNull(subterranean, "subterranean");
            Objects.requireNonNull(classifications, "classifications");
            Objects.requireNonNull(watercourses, "watercourses");
            Objects.requireNonNull(candidates, "candidates");
            Objects.requireNonNull(placements, "placements");
        }
    }
}
