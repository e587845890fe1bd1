/*
 * Samples each observed chunk on a four-by-four grid of surface quarts, splits that grid into
 * same-biome components, and joins components across neighbouring chunks into regions that are
 * published as locations. observe stores snapshots in a bounded, insertion-ordered cache and marks
 * dirty each dimension-and-biome group touched by the chunk or its four neighbours. flush rebuilds
 * dirty groups up to a budget. Each rebuild recomputes cross-chunk components, derives an id from
 * each component's smallest node, retires overlapping old ids through a merge, and removes ids
 * that are no longer produced. Every public method except the constructors synchronizes on the
 * instance, which guards all the shared maps and sets.
 */
package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationIdentitySource;
import dev.jalranor.wildtrack.api.location.LocationIds;
import dev.jalranor.wildtrack.api.location.VanillaBiomeRegions;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.LocationPublisher;
import dev.jalranor.wildtrack.api.spatial.FragmentedGeometry;
import dev.jalranor.wildtrack.api.spatial.GeometryKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Publishes one connected biome-region location per Minecraft biome component.
 *
 * The unit is a Minecraft quart: a four-by-four block column sample in a chunk,
 * taken at the surface height and stored as one four-by-four surface cell.
 * A region is partial when it touches a chunk edge whose neighbouring chunk has
 * not been observed, or when its geometry had to be truncated.
 * Canonical ids are rebuilt from a stable seed cell while preserving overlapping
 * historical ids through explicit merge reconciliation.
 */
public final class VanillaBiomeRegionProvider {
    /**
     * GRID is both the number of quarts along a chunk side and a quart's width in blocks, so the
     * sixteen cells exactly cover a sixteen-block chunk.
     */
    private static final int GRID = 4;
    /**
     * Caps the boxes emitted per region; cells past the cap still count towards the centre and the
     * cell total, but the geometry is reported as partial.
     */
    private static final int MAXIMUM_GEOMETRY_FRAGMENTS = 4096;
    /**
     * The four edge neighbours as (x, z) steps. They are used both between cells of one chunk and
     * between whole chunks.
     */
    private static final int[][] OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private final LocationPublisher publisher;
    /**
     * Receives (retired id, canonical id) pairs for every id a merge retires; the two-argument
     * constructor discards them.
     */
    private final BiConsumer<LocationId, LocationId> aliasSink;
    private final int maximumObservedChunks;

    /**
     * Insertion order makes the first entry the eviction candidate; each observe removes and
     * re-puts its key, moving that chunk to the newest position.
     */
    private final LinkedHashMap<ChunkKey, ChunkObservation> observations = new LinkedHashMap<>();
    /**
     * Groups awaiting rebuild in the order they were first marked; re-adding a group already
     * present keeps its place.
     */
    private final LinkedHashSet<GroupKey> dirty = new LinkedHashSet<>();
    /**
     * Per group, the id each node received in the last rebuild, used to carry ids forward by
     * overlap.
     */
    private final Map<GroupKey, Map<NodeKey, LocationId>> assignments = new HashMap<>();
    private final Map<GroupKey, Set<LocationId>> published = new HashMap<>();
    /**
     * Ids that availableId must skip; this set only grows, through merges and
     * restoreRetiredAliases, until reset clears it.
     */
    private final Set<LocationId> retired = new HashSet<>();

    public VanillaBiomeRegionProvider(LocationPublisher publisher, int maximumObservedChunks) {
        this(publisher, maximumObservedChunks, (alias, canonical) -> {
        });
    }

    public VanillaBiomeRegionProvider(LocationPublisher publisher, int maximumObservedChunks,
            BiConsumer<LocationId, LocationId> aliasSink) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.aliasSink = Objects.requireNonNull(aliasSink, "aliasSink");
        if (maximumObservedChunks < 1)
            throw new IllegalArgumentException("Maximum observed biome chunks must be positive");
        this.maximumObservedChunks = maximumObservedChunks;
    }

    /**
     * A snapshot with a lower revision than the stored one is ignored, while an equal revision
     * replaces it. The groups of both the old and new capture are marked, so regions the chunk has
     * left are rebuilt too. Neighbours are marked because connectivity across shared edges, and
     * their openness, depend on this chunk.
     */
    public synchronized void observe(ChunkObservationSnapshot snapshot) {
        ChunkKey key = new ChunkKey(snapshot.dimension(), snapshot.chunkPosition());
        // Even a stale snapshot goes through remove and put, so it still moves the stored chunk to
        // the newest eviction position.
        ChunkObservation previous = observations.remove(key);
        if (previous != null && previous.revision() > snapshot.revision()) {
            observations.put(key, previous);
            return;
        }
        markDirty(previous);
        ChunkObservation observation = capture(snapshot);
        observations.put(key, observation);
        markDirty(observation);
        markNeighborBiomesDirty(key);

        // The just-inserted chunk is last in order and the maximum is at least one, so it is never
        // evicted here. Evicted chunks dirty their groups and neighbours, because those regions
        // lose nodes or become open.
        while (observations.size() > maximumObservedChunks) {
            Map.Entry<ChunkKey, ChunkObservation> eldest = observations.entrySet().iterator().next();
            observations.remove(eldest.getKey());
            markDirty(eldest.getValue());
            markNeighborBiomesDirty(eldest.getKey());
        }
    }

    /** Rebuilds at most {@code maximumGroups} dirty groups and returns how many were rebuilt. */
    public synchronized int flush(int maximumGroups) {
        // Each group leaves the dirty set before its rebuild; groups beyond the budget stay queued
        // for a later call, and an empty queue returns zero.
        if (maximumGroups < 1) throw new IllegalArgumentException("Maximum biome region flushes must be positive");
        int count = 0;
        Iterator<GroupKey> iterator = dirty.iterator();
        while (iterator.hasNext() && count < maximumGroups) {
            GroupKey group = iterator.next();
            iterator.remove();
            rebuild(group);
            count++;
        }
        return count;
    }

    public synchronized void reset() {
        // Every published id is removed from the publisher before the local state is dropped.
        published.values().forEach(ids -> ids.forEach(publisher::remove));
        observations.clear();
        dirty.clear();
        assignments.clear();
        published.clear();
        retired.clear();
    }

    public synchronized void restoreRetiredAliases(Set<LocationId> aliases) {
        // The added ids are then never handed out by availableId until reset.
        retired.addAll(aliases);
    }

    public synchronized Stats stats() {
        // The region count is the total of published ids across all groups.
        return new Stats(observations.size(), published.values().stream().mapToInt(Set::size).sum(), dirty.size());
    }

    private ChunkObservation capture(ChunkObservationSnapshot snapshot) {
        Identifier[] biomes = new Identifier[GRID * GRID];
        int[] heights = new int[GRID * GRID];
        Map<Identifier, Set<Identifier>> tags = new HashMap<>();
        for (int z = 0; z < GRID; z++) {
            for (int x = 0; x < GRID; x++) {
                int index = z * GRID + x;
                // Samples the centre block of each quart: for x = 3 this is 3 * 4 + 2 = 14.
                int blockX = x * GRID + GRID / 2;
                int blockZ = z * GRID + GRID / 2;
                // WORLD_SURFACE reports the top block's own Y, so the top block itself is sampled.
                // Clamping keeps empty or overfull columns inside the level's build range.
                int height = snapshot.height(Heightmap.Types.WORLD_SURFACE, blockX, blockZ);
                // Example: with minimumY -64 and maximumYExclusive 320, a reported height of 400
                // becomes 319.
                height = Math.max(snapshot.minimumY(), Math.min(snapshot.maximumYExclusive() - 1, height));
                Holder<Biome> biome = snapshot.biome(blockX, height, blockZ);
                // A biome without a registry key falls back to one fixed id, so all such cells
                // form components together.
                Identifier id = biome.unwrapKey().map(key -> key.identifier())
                        .orElse(Identifier.fromNamespaceAndPath("wildtrack", "unknown"));
                biomes[index] = id;
                heights[index] = height;
                // Tags are gathered per biome id, so cells of the same biome add to one shared
                // set.
                Set<Identifier> biomeTags = tags.computeIfAbsent(id, ignored -> new LinkedHashSet<>());
                biome.tags().map(tag -> tag.location()).forEach(biomeTags::add);
            }
        }
        return new ChunkObservation(snapshot.dimension(), snapshot.chunkPosition(), snapshot.revision(),
                components(snapshot.chunkPosition(), biomes, heights, tags));
    }

    /**
     * Breadth-first flood fill over four-connected cells of equal biome. Seeds are scanned in
     * ascending index order, so each component's seed is its smallest cell index and serves as its
     * identity within the chunk. Example: cells 0, 1 and 4 give seed 0, north mask 0b0011 and west
     * mask 0b0011.
     */
    static List<LocalComponent> components(ChunkPos chunk, Identifier[] biomes, int[] heights,
            Map<Identifier, Set<Identifier>> tags) {
        if (biomes.length != GRID * GRID || heights.length != GRID * GRID)
            throw new IllegalArgumentException("Biome surface grids must contain 16 quart cells");
        boolean[] visited = new boolean[GRID * GRID];
        List<LocalComponent> components = new ArrayList<>();
        for (int seed = 0; seed < visited.length; seed++) {
            if (visited[seed]) continue;
            // A null biome at a seed throws; cells are only joined to a seed when their biome
            // equals it.
            Identifier biome = Objects.requireNonNull(biomes[seed], "biome");
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            ArrayList<SurfaceCell> cells = new ArrayList<>();
            queue.add(seed);
            visited[seed] = true;
            // Bitmasks of the border cells this component touches on each chunk edge.
            int north = 0;
            int south = 0;
            int west = 0;
            int east = 0;
            while (!queue.isEmpty()) {
                int cell = queue.removeFirst();
                int x = cell % GRID;
                int z = cell / GRID;
                cells.add(new SurfaceCell(x, z, heights[cell]));
                // North is the z = 0 row and uses bit x; west and east use bit z, so bit positions
                // line up with the facing row or column of the neighbouring chunk.
                if (z == 0) north |= 1 << x;
                if (z == GRID - 1) south |= 1 << x;
                if (x == 0) west |= 1 << z;
                if (x == GRID - 1) east |= 1 << z;
                for (int[] offset : OFFSETS) {
                    int nx = x + offset[0];
                    int nz = z + offset[1];
                    if (nx < 0 || nx >= GRID || nz < 0 || nz >= GRID) continue;
                    int neighbor = nz * GRID + nx;
                    if (visited[neighbor] || !biome.equals(biomes[neighbor])) continue;
                    visited[neighbor] = true;
                    queue.addLast(neighbor);
                }
            }
            // Tags come from the chunk-wide map for this biome, or an empty set if none were
            // recorded.
            components.add(new LocalComponent(biome, seed, List.copyOf(cells), north, south, west, east,
                    Set.copyOf(tags.getOrDefault(biome, Set.of()))));
        }
        return List.copyOf(components);
    }

    /**
     * Gathers every local component of the group's biome in the group's dimension across all
     * cached chunks, keyed by chunk and seed.
     */
    private void rebuild(GroupKey group) {
        Map<NodeKey, LocalComponent> nodes = new HashMap<>();
        observations.values().stream().filter(observation -> observation.dimension().equals(group.dimension()))
                .forEach(observation -> observation.components().stream()
                        .filter(localComponent -> localComponent.biome().equals(group.biome()))
                        .forEach(localComponent -> nodes.put(new NodeKey(observation.chunk(), localComponent.seed()),
                                localComponent)));

        // Components come out ordered by their smallest node, so earlier components in this loop
        // win any contested canonical id.
        List<List<NodeKey>> components = graphComponents(nodes);
        Map<NodeKey, LocationId> oldAssignments = assignments.getOrDefault(group, Map.of());
        Set<LocationId> oldPublished = published.getOrDefault(group, Set.of());
        Map<LocationId, Integer> retainedComponents = retainedComponents(components, oldAssignments);
        Map<NodeKey, LocationId> nextAssignments = new HashMap<>();
        Set<LocationId> nextPublished = new LinkedHashSet<>();
        Set<LocationId> merged = new HashSet<>();

        for (int index = 0; index < components.size(); index++) {
            List<NodeKey> component = components.get(index);
            int componentIndex = index;
            List<LocationId> retainedIds = retainedComponents.entrySet().stream()
                    .filter(entry -> entry.getValue() == componentIndex).map(Map.Entry::getKey)
                    .sorted(Comparator.comparing(LocationId::toString)).toList();
            // The canonical id depends only on the smallest node's quart position and the retired
            // set, not on old ids. A region whose smallest node changes therefore gets a new id
            // and retires its old one through a merge.
            NodeKey seed = component.stream().min(NODE_ORDER).orElseThrow();
            LocationId canonical = availableId(group, seed);
            // When a retained id equals the canonical id the region is upserted in place. Any
            // other retained ids are retired, reported as aliases and excluded from removal below,
            // except one that an earlier component of this pass already took as its canonical id.
            Set<LocationId> losing = retainedIds.stream().filter(id -> !id.equals(canonical) && !nextPublished.contains(id))
                    .collect(Collectors.toUnmodifiableSet());
            LocationObservation region = regionObservation(group, canonical, component, nodes);
            if (losing.isEmpty()) {
                publisher.upsert(region);
            } else {
                publisher.merge(region, losing);
                // Retiring here keeps availableId from ever reissuing these ids.
                retired.addAll(losing);
                losing.forEach(alias -> aliasSink.accept(alias, canonical));
                merged.addAll(losing);
            }
            component.forEach(node -> nextAssignments.put(node, canonical));
            nextPublished.add(canonical);
        }
        // Old ids that are neither republished nor merged are removed; merged ids are skipped
        // because the merge call already received them.
        oldPublished.stream().filter(id -> !nextPublished.contains(id) && !merged.contains(id))
                .forEach(publisher::remove);
        // A group with no nodes left drops its map entries entirely rather than keeping empty
        // ones.
        if (nextAssignments.isEmpty()) {
            assignments.remove(group);
            published.remove(group);
        } else {
            assignments.put(group, Map.copyOf(nextAssignments));
            published.put(group, Set.copyOf(nextPublished));
        }
    }

    /**
     * Breadth-first search over chunk adjacency. Only nodes in the four edge-neighbouring chunks
     * are examined, since a chunk's own components are already maximal. Each outer pass starts
     * from the smallest remaining node, and every result list is sorted by NODE_ORDER.
     */
    private List<List<NodeKey>> graphComponents(Map<NodeKey, LocalComponent> nodes) {
        Map<ChunkPos, List<NodeKey>> byChunk = new HashMap<>();
        nodes.keySet().forEach(node -> byChunk.computeIfAbsent(node.chunk(), ignored -> new ArrayList<>()).add(node));
        Set<NodeKey> remaining = new HashSet<>(nodes.keySet());
        List<List<NodeKey>> groups = new ArrayList<>();
        while (!remaining.isEmpty()) {
            NodeKey seed = remaining.stream().min(NODE_ORDER).orElseThrow();
            remaining.remove(seed);
            ArrayDeque<NodeKey> queue = new ArrayDeque<>();
            ArrayList<NodeKey> component = new ArrayList<>();
            queue.add(seed);
            while (!queue.isEmpty()) {
                NodeKey current = queue.removeFirst();
                component.add(current);
                LocalComponent local = nodes.get(current);
                for (int[] offset : OFFSETS) {
                    ChunkPos neighborChunk = new ChunkPos(current.chunk().x() + offset[0], current.chunk().z() + offset[1]);
                    for (NodeKey candidate : byChunk.getOrDefault(neighborChunk, List.of())) {
                        if (!remaining.contains(candidate)
                                || !connects(current, local, candidate, nodes.get(candidate))) continue;
                        remaining.remove(candidate);
                        queue.addLast(candidate);
                    }
                }
            }
            component.sort(NODE_ORDER);
            groups.add(List.copyOf(component));
        }
        return groups;
    }

    /**
     * Nodes join when their facing edge masks share a bit, meaning the same quart row or column is
     * occupied on both sides. Example: a.east 0b0100 and b.west 0b0110 share bit 2, so they
     * connect. Diagonal or non-adjacent chunks return false.
     */
    static boolean connects(NodeKey first, LocalComponent a, NodeKey second, LocalComponent b) {
        int dx = second.chunk().x() - first.chunk().x();
        int dz = second.chunk().z() - first.chunk().z();
        if (dx == 1 && dz == 0) return (a.east() & b.west()) != 0;
        if (dx == -1 && dz == 0) return (a.west() & b.east()) != 0;
        if (dx == 0 && dz == 1) return (a.south() & b.north()) != 0;
        if (dx == 0 && dz == -1) return (a.north() & b.south()) != 0;
        return false;
    }

    /**
     * A region is open when any node touches an edge whose neighbouring chunk is not cached,
     * whatever that neighbour's biome. Each cell becomes a one-block-high, four-by-four box at its
     * surface Y. The centre is the integer mean of cell centres and heights; cells at block x 0
     * and 4 give centres 2 and 6, so x = 4.
     */
    private LocationObservation regionObservation(GroupKey group, LocationId id, List<NodeKey> component,
            Map<NodeKey, LocalComponent> nodes) {
        List<AABB> fragments = new ArrayList<>();
        Set<ChunkPos> chunks = new HashSet<>();
        Set<Identifier> tags = new LinkedHashSet<>();
        tags.add(VanillaBiomeRegions.REGION_TAG);
        tags.add(group.biome());
        boolean open = false;
        int totalCells = 0;
        long centerX = 0;
        long centerY = 0;
        long centerZ = 0;
        for (NodeKey node : component) {
            LocalComponent local = nodes.get(node);
            chunks.add(node.chunk());
            tags.addAll(local.tags());
            totalCells += local.cells().size();
            if (local.north() != 0 && !observations.containsKey(new ChunkKey(group.dimension(),
                    new ChunkPos(node.chunk().x(), node.chunk().z() - 1))))
                open = true;
            if (local.south() != 0 && !observations.containsKey(new ChunkKey(group.dimension(),
                    new ChunkPos(node.chunk().x(), node.chunk().z() + 1))))
                open = true;
            if (local.west() != 0 && !observations.containsKey(new ChunkKey(group.dimension(),
                    new ChunkPos(node.chunk().x() - 1, node.chunk().z()))))
                open = true;
            if (local.east() != 0 && !observations.containsKey(new ChunkKey(group.dimension(),
                    new ChunkPos(node.chunk().x() + 1, node.chunk().z()))))
                open = true;
            for (SurfaceCell cell : local.cells()) {
                int x = node.chunk().getMinBlockX() + cell.x() * GRID;
                int z = node.chunk().getMinBlockZ() + cell.z() * GRID;
                centerX += x + (long) GRID / 2;
                centerY += cell.y();
                centerZ += z + (long) GRID / 2;
                if (fragments.size() < MAXIMUM_GEOMETRY_FRAGMENTS)
                    fragments.add(new AABB(x, cell.y(), z, x + GRID, cell.y() + 1, z + GRID));
            }
        }
        // The fragment list stops growing at the cap, so fewer fragments than cells means the
        // geometry was cut.
        boolean truncated = fragments.size() < totalCells;
        // Guards the division when the cell total is zero.
        int divisor = Math.max(1, totalCells);
        BlockPos center = new BlockPos((int) (centerX / divisor), (int) (centerY / divisor), (int) (centerZ / divisor));
        return new LocationObservation(id, VanillaBiomeRegions.locationType(group.biome()), group.dimension(), center,
                Optional.of(center), new FragmentedGeometry(GeometryKind.CELL_REGION, fragments,
                        !open && !truncated ? Completeness.COMPLETE : Completeness.PARTIAL, Confidence.certain()),
                tags, MetadataMap.builder().put(VanillaBiomeRegions.BIOME_ID, group.biome().toString())
                        .put(VanillaBiomeRegions.SURFACE_CELLS, totalCells)
                        .put(VanillaBiomeRegions.OBSERVED_CHUNKS, chunks.size()).build());
    }

    /**
     * Counts how many nodes of each new component carried each old id. Example: id A on 3 nodes of
     * component 0 and 5 of component 1 follows component 1.
     */
    private Map<LocationId, Integer> retainedComponents(List<List<NodeKey>> components,
            Map<NodeKey, LocationId> oldAssignments) {
        Map<LocationId, Map<Integer, Integer>> overlaps = new HashMap<>();
        for (int index = 0; index < components.size(); index++) {
            for (NodeKey node : components.get(index)) {
                LocationId previous = oldAssignments.get(node);
                if (previous != null)
                    overlaps.computeIfAbsent(previous, ignored -> new HashMap<>()).merge(index, 1, Integer::sum);
            }
        }
        // Each old id follows the new component it overlaps most; ties go to the lowest index.
        Map<LocationId, Integer> assignments = new HashMap<>();
        overlaps.forEach((id, counts) -> assignments.put(id,
                counts.entrySet().stream()
                        .max(Comparator.<Map.Entry<Integer, Integer>>comparingInt(Map.Entry::getValue)
                                .thenComparing(entry -> -entry.getKey()))
                        .orElseThrow().getKey()));
        return assignments;
    }

    private LocationId availableId(GroupKey group, NodeKey seed) {
        // The source string is the seed's quart position in world quart units: chunk x -2 with
        // seed 6 gives -8 + 6 % 4 = -6. Later generations append a suffix until an id not in
        // retired is found, giving up after one million tries.
        for (int generation = 0; generation < 1_000_000; generation++) {
            String source = "quart/" + (seed.chunk().x() * GRID + seed.seed() % GRID) + "/"
                    + (seed.chunk().z() * GRID + seed.seed() / GRID);
            if (generation > 0) source += "/generation/" + generation;
            LocationId id = LocationIds.derive(new LocationIdentitySource(VanillaBiomeRegions.PROVIDER,
                    VanillaBiomeRegions.locationType(group.biome()), group.dimension().identifier(), source));
            if (!retired.contains(id)) return id;
        }
        throw new IllegalStateException("Unable to allocate biome region identity");
    }

    private void markDirty(ChunkObservation observation) {
        // Null stands for no previous observation or an uncached neighbour.
        if (observation == null) return;
        observation.components().forEach(component -> dirty.add(new GroupKey(observation.dimension(), component.biome())));
    }

    private void markNeighborBiomesDirty(ChunkKey key) {
        for (int[] offset : OFFSETS) {
            markDirty(observations.get(new ChunkKey(key.dimension(),
                    new ChunkPos(key.chunk().x() + offset[0], key.chunk().z() + offset[1]))));
        }
    }

    /**
     * Orders nodes by chunk x, then chunk z, then seed index, which fixes the smallest node used
     * for seeds and ids.
     */
    private static final Comparator<NodeKey> NODE_ORDER = Comparator.comparingInt((NodeKey key) -> key.chunk().x())
            .thenComparingInt(key -> key.chunk().z()).thenComparingInt(NodeKey::seed);

    private record ChunkKey(ResourceKey<Level> dimension, ChunkPos chunk) {
    }

    private record GroupKey(ResourceKey<Level> dimension, Identifier biome) {
    }

    /**
     * A local component identified by its chunk and its smallest cell index.
     */
    record NodeKey(ChunkPos chunk, int seed) {
    }

    private record ChunkObservation(ResourceKey<Level> dimension, ChunkPos chunk, long revision,
            List<LocalComponent> components) {
    }

    /**
     * x and z are quart positions from 0 to 3 within the chunk; y is the clamped surface height.
     */
    record SurfaceCell(int x, int z, int y) {
    }

    /**
     * Each edge mask holds four bits, one per quart along that edge.
     */
    record LocalComponent(Identifier biome, int seed, List<SurfaceCell> cells, int north, int south, int west, int east,
            Set<Identifier> tags) {
    }

    public record Stats(int observedChunks, int regions, int dirtyGroups) {
    }
}
