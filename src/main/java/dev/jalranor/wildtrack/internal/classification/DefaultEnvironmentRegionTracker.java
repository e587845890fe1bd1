/*
 * Groups per-chunk environment confidence readings into connected regions, one set of regions per
 * dimension and environment type, and publishes each region as a location. observe stores a
 * reading and marks every affected group dirty, but nothing is published until flush rebuilds
 * dirty groups, so cell reports region ids as of the last rebuild. A rebuild finds the connected
 * components of qualifying chunks and derives an id for each from its first chunk. It then merges
 * or removes the ids that earlier rebuilds published. Ids merged away go into a retired set that
 * availableDeterministicId skips until reset clears it.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentBoundaryEvidence;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegionCell;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegionService;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegionSignal;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegionStats;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegions;
import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationIdentitySource;
import dev.jalranor.wildtrack.api.location.LocationIds;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.LocationPublisher;
import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;
import dev.jalranor.wildtrack.api.spatial.FragmentedGeometry;
import dev.jalranor.wildtrack.api.spatial.GeometryKind;
import dev.jalranor.wildtrack.internal.spatial.ChunkRegionAssembler;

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
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class DefaultEnvironmentRegionTracker implements EnvironmentRegionService {

    /**
     * Neighbour steps as {dx, dz} in chunk units: +x, -x, +z, -z.
     */
    private static final int[][] CARDINAL_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private final LocationPublisher publisher;
    private final int maximumObservations;
    private final double membershipThreshold;
    private final BiConsumer<LocationId, LocationId> aliasRecorder;
    /**
     * Insertion-ordered, so the first entry is the least recently stored reading; observe
     * re-inserts a key to move it to the end and evicts from the front.
     */
    private final LinkedHashMap<CellKey, CellObservation> observations = new LinkedHashMap<>();
    /**
     * Groups awaiting rebuild, in the order they were first marked; re-adding an existing group
     * keeps its place, so flush handles the oldest first.
     */
    private final LinkedHashSet<GroupKey> dirtyGroups = new LinkedHashSet<>();
    /**
     * Per group, the region id each chunk received in the last rebuild; cell reads it, and the
     * next rebuild uses it to carry old ids forward.
     */
    private final Map<GroupKey, Map<ChunkPos, LocationId>> assignments = new HashMap<>();
    /**
     * Per group, the ids currently upserted to the publisher; rebuild and reset withdraw from the
     * publisher whatever is listed here but no longer produced.
     */
    private final Map<GroupKey, Set<LocationId>> published = new HashMap<>();
    /**
     * Ids that were merged into another region; availableDeterministicId skips them, so a merged
     * alias is not issued again as a live id.
     */
    private final Set<LocationId> retiredIds = new HashSet<>();

    public DefaultEnvironmentRegionTracker(
            LocationPublisher publisher,
            int maximumObservations,
            double membershipThreshold
    ) {
        // Without a recorder, merges still happen but the alias pairs are discarded.
        this(publisher, maximumObservations, membershipThreshold, (alias, canonical) -> {});
    }

    public DefaultEnvironmentRegionTracker(
            LocationPublisher publisher,
            int maximumObservations,
            double membershipThreshold,
            BiConsumer<LocationId, LocationId> aliasRecorder
    ) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.aliasRecorder = Objects.requireNonNull(aliasRecorder, "aliasRecorder");
        if (maximumObservations < 1) {
            throw new IllegalArgumentException("Maximum environment observations must be positive");
        }
        // The threshold is inclusive: a confidence equal to it counts as membership, so 0.0 makes
        // every listed type qualify.
        if (!Double.isFinite(membershipThreshold)
                || membershipThreshold < 0.0
                || membershipThreshold > 1.0) {
            throw new IllegalArgumentException("Membership threshold must be between zero and one");
        }
        this.maximumObservations = maximumObservations;
        this.membershipThreshold = membershipThreshold;
    }

    /**
     * Returns false and changes nothing when the stored reading for the same dimension and chunk
     * has a higher revision; an equal revision replaces it.
     */
    public synchronized boolean observe(CellObservation observation) {
        Objects.requireNonNull(observation, "observation");
        CellKey key = new CellKey(observation.dimension(), observation.chunk());
        CellObservation previous = observations.get(key);
        if (previous != null && previous.revision() > observation.revision()) {
            return false;
        }
        // Groups of the replaced reading are marked first, so a type that drops below the
        // threshold still gets its old region shrunk or removed. Neighbours are marked because a
        // region's completeness depends on whether each bordering chunk has any reading.
        markDirty(previous);
        markNeighborGroupsDirty(key);
        // Removing before putting moves the key to the end of insertion order; a plain put on an
        // existing key would leave it in place, where it could be evicted next.
        observations.remove(key);
        observations.put(key, observation);
        markDirty(observation);
        markNeighborGroupsDirty(key);
        // Evicts from the front until within the cap; the evicted cell's groups and its
        // neighbours' groups are dirtied, since both its membership and their border completeness
        // change.
        while (observations.size() > maximumObservations) {
            Map.Entry<CellKey, CellObservation> eldest = observations.entrySet().iterator().next();
            observations.remove(eldest.getKey());
            markDirty(eldest.getValue());
            markNeighborGroupsDirty(eldest.getKey());
        }
        return true;
    }

    /**
     * Rebuilds at most maximumGroups dirty groups, oldest first, and returns how many ran;
     * leftovers stay queued. Example: with 5 dirty and a limit of 2, two rebuild and three remain.
     */
    public synchronized int flush(int maximumGroups) {
        if (maximumGroups < 1) {
            throw new IllegalArgumentException("Maximum flushed group count must be positive");
        }
        int flushed = 0;
        Iterator<GroupKey> iterator = dirtyGroups.iterator();
        while (iterator.hasNext() && flushed < maximumGroups) {
            GroupKey group = iterator.next();
            // Removed through the iterator, which keeps the iteration valid; rebuild does not
            // touch dirtyGroups.
            iterator.remove();
            rebuild(group);
            flushed++;
        }
        return flushed;
    }

    public synchronized void reset() {
        // Withdraws every published region from the publisher before forgetting it; retired
        // aliases are forgotten too, so their ids may be issued again.
        published.values().forEach(ids -> ids.forEach(publisher::remove));
        observations.clear();
        dirtyGroups.clear();
        assignments.clear();
        published.clear();
        retiredIds.clear();
    }

    public synchronized void restoreRetiredAliases(Set<LocationId> aliases) {
        // Adds ids to treat as retired so availableDeterministicId will not issue them; Set.copyOf
        // rejects null elements.
        retiredIds.addAll(Set.copyOf(aliases));
    }

    @Override
    public synchronized EnvironmentRegionStats stats() {
        // Region count is the number of ids published across all groups; the last figure is how
        // many groups still wait for flush.
        int regionCount = published.values().stream().mapToInt(Set::size).sum();
        return new EnvironmentRegionStats(
                observations.size(),
                regionCount,
                dirtyGroups.size()
        );
    }

    @Override
    public synchronized EnvironmentRegionCell cell(ResourceKey<Level> dimension, ChunkPos chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        CellObservation observation = observations.get(new CellKey(dimension, chunk));
        // No reading, or a reading with no types, gives the unknown cell.
        if (observation == null || observation.confidences().isEmpty()) {
            return EnvironmentRegionCell.unknown(dimension, chunk);
        }
        // Signals sort by confidence, highest first, then by type name, so ties pick a stable
        // best. Example: {b=0.7, a=0.7, c=0.2} orders a, b, c, and a is best.
        List<EnvironmentRegionSignal> signals = observation.confidences().entrySet().stream()
                .sorted(Comparator.comparingDouble((Map.Entry<Identifier, Double> entry) -> entry.getValue())
                        .reversed()
                        .thenComparing(entry -> entry.getKey().toString()))
                .map(entry -> new EnvironmentRegionSignal(
                        entry.getKey(),
                        entry.getValue()
                ))
                .toList();
        EnvironmentRegionSignal best = signals.getFirst();
        // Looked up only in the best type's group and as of the last flush; empty when that group
        // has not been rebuilt since, or the chunk did not qualify at that time.
        LocationId region = assignments.getOrDefault(new GroupKey(dimension, best.environmentType()), Map.of()).get(chunk);
        return new EnvironmentRegionCell(
                dimension,
                chunk,
                Optional.of(best.environmentType()),
                OptionalDouble.of(best.confidence()),
                Optional.ofNullable(region),
                best.confidence() >= membershipThreshold,
                signals
        );
    }

    /**
     * Unsynchronized alias for cell, which takes the lock itself.
     */
    public EnvironmentRegionCell cellStatus(ResourceKey<Level> dimension, ChunkPos chunk) {
        return cell(dimension, chunk);
    }

    /**
     * Marks only groups in which the reading qualifies, because a type below the threshold adds no
     * chunk to its group. Null is ignored, so callers can pass a missing previous or neighbour
     * reading.
     */
    private void markDirty(CellObservation observation) {
        if (observation == null) {
            return;
        }
        observation.confidences().forEach((type, confidence) -> {
            if (confidence >= membershipThreshold) {
                dirtyGroups.add(new GroupKey(observation.dimension(), type));
            }
        });
    }

    /**
     * Looks up the four cardinal neighbours in the same dimension and marks their qualifying
     * groups dirty.
     */
    private void markNeighborGroupsDirty(CellKey key) {
        for (int[] offset : CARDINAL_OFFSETS) {
            CellObservation neighbor = observations.get(new CellKey(
                    key.dimension(),
                    new ChunkPos(key.chunk().x() + offset[0], key.chunk().z() + offset[1])
            ));
            markDirty(neighbor);
        }
    }

    /**
     * Recomputes one group from all stored readings, then reconciles the result with what the
     * previous rebuild published.
     */
    private void rebuild(GroupKey group) {
        Map<ChunkPos, CellObservation> active = new HashMap<>();
        // Active chunks are those in the group's dimension whose confidence for the type meets the
        // threshold; the -1.0 default keeps absent types out even at threshold 0.
        observations.values().forEach(observation -> {
            if (observation.dimension().equals(group.dimension())
                    && observation.confidences().getOrDefault(group.environmentType(), -1.0) >= membershipThreshold) {
                active.put(observation.chunk(), observation);
            }
        });
        // Adjacent active chunks join one component only when connects accepts their shared face.
        List<List<ChunkPos>> components = ChunkRegionAssembler.components(
                active,
                (firstPosition, first, face, secondPosition, second) -> connects(
                        group.environmentType(),
                        first,
                        second,
                        face
                )
        );
        Map<ChunkPos, LocationId> oldAssignments = assignments.getOrDefault(group, Map.of());
        Set<LocationId> oldPublished = published.getOrDefault(group, Set.of());
        // Each old id is pinned to the single component holding most of its old chunks; a
        // component that got no old id only receives its derived one.
        Map<LocationId, Integer> retainedComponent = retainedComponents(components, oldAssignments);
        Map<ChunkPos, LocationId> newAssignments = new HashMap<>();
        Set<LocationId> newPublished = new LinkedHashSet<>();
        Set<LocationId> mergedIds = new HashSet<>();
        for (int componentIndex = 0; componentIndex < components.size(); componentIndex++) {
            int retainedIndex = componentIndex;
            List<ChunkPos> component = components.get(componentIndex);
            List<LocationId> retained = retainedComponent.entrySet().stream()
                    .filter(entry -> entry.getValue() == retainedIndex)
                    .map(Map.Entry::getKey)
                    .sorted(Comparator.comparing(LocationId::toString))
                    .toList();
            // The id is derived from the component's first chunk rather than taken from the old
            // ids. An old id survives only when it derives to the same value; every other retained
            // id is merged into it, unless an earlier component of this pass already took it.
            LocationId canonical = availableDeterministicId(group, component.getFirst());
            // Retained ids other than the canonical one are merged into it; an id already
            // published by an earlier component in this pass is skipped, so a region published in
            // this pass is not folded into a later one.
            Set<LocationId> losing = retained.stream()
                    .filter(id -> !id.equals(canonical) && !newPublished.contains(id))
                    .collect(Collectors.toUnmodifiableSet());
            LocationObservation region = regionObservation(group, canonical, component, active);
            if (losing.isEmpty()) {
                publisher.upsert(region);
            } else {
                // Merged ids go into mergedIds so the removal loop below skips them, and into
                // retiredIds so they cannot become canonical later; each alias is reported with
                // its new canonical id.
                publisher.merge(region, losing);
                mergedIds.addAll(losing);
                retiredIds.addAll(losing);
                losing.forEach(alias -> aliasRecorder.accept(alias, canonical));
            }
            component.forEach(chunk -> newAssignments.put(chunk, canonical));
            newPublished.add(canonical);
        }
        // Ids published last time that are neither reused nor merged are withdrawn, e.g. a region
        // whose chunks all fell below the threshold.
        for (LocationId old : oldPublished) {
            if (!newPublished.contains(old) && !mergedIds.contains(old)) {
                publisher.remove(old);
            }
        }

        // A group with no components is dropped entirely, so cell lookups and stats stop seeing
        // it.
        if (newAssignments.isEmpty()) {
            assignments.remove(group);
            published.remove(group);
        } else {
            assignments.put(group, Map.copyOf(newAssignments));
            published.put(group, Set.copyOf(newPublished));
        }
    }

    /**
     * Maps each previously assigned id to the component holding most of its old chunks,
     * preferring the lowest component index on ties.
     */
    private Map<LocationId, Integer> retainedComponents(
            List<List<ChunkPos>> components,
            Map<ChunkPos, LocationId> oldAssignments
    ) {
        // Counts, per old id, how many of its old chunks landed in each component.
        Map<LocationId, Map<Integer, Integer>> overlaps = new HashMap<>();
        for (int index = 0; index < components.size(); index++) {
            for (ChunkPos chunk : components.get(index)) {
                LocationId previous = oldAssignments.get(chunk);
                if (previous != null) {
                    overlaps.computeIfAbsent(previous, ignored -> new HashMap<>())
                            .merge(index, 1, Integer::sum);
                }
            }
        }
        Map<LocationId, Integer> retained = new HashMap<>();
        // Example: id A held 3 chunks now in component 0 and 5 now in component 2, so A maps to 2;
        // with 4 and 4 it maps to 0, since negating the index makes the lower index win the max.
        overlaps.forEach((id, counts) -> retained.put(
                id,
                counts.entrySet().stream()
                        .max(Comparator.<Map.Entry<Integer, Integer>>comparingInt(Map.Entry::getValue)
                                .thenComparing(entry -> -entry.getKey()))
                        .orElseThrow()
                        .getKey()
        ));
        return retained;
    }

    /**
     * Builds the published location for one component: one box per chunk, mean confidence, a
     * centroid anchor and a completeness flag.
     */
    private LocationObservation regionObservation(
            GroupKey group,
            LocationId id,
            List<ChunkPos> component,
            Map<ChunkPos, CellObservation> active
    ) {
        List<AABB> fragments = new ArrayList<>(component.size());
        double confidenceTotal = 0.0;
        long centerXTotal = 0L;
        long centerZTotal = 0L;
        long centerYTotal = 0L;
        boolean closedBoundary = true;
        for (ChunkPos chunk : component) {
            CellObservation observation = active.get(chunk);
            // Each box spans the chunk's 16 by 16 columns and the reading's vertical range;
            // maximumY is inclusive, hence the +1.
            fragments.add(new AABB(
                    chunk.getMinBlockX(),
                    observation.minimumY(),
                    chunk.getMinBlockZ(),
                    chunk.getMinBlockX() + 16,
                    observation.maximumY() + 1,
                    chunk.getMinBlockZ() + 16
            ));
            // Never null, because active holds only chunks whose confidence for this type passed
            // the threshold.
            confidenceTotal += observation.confidences().get(group.environmentType());
            centerXTotal += chunk.getMinBlockX() + 8L;
            centerZTotal += chunk.getMinBlockZ() + 8L;
            // Adds minimum plus maximum per chunk; dividing by twice the chunk count below gives
            // the mean vertical midpoint. Long sums avoid int overflow.
            centerYTotal += (long) observation.minimumY() + observation.maximumY();
            // Any cardinal neighbour with no reading of any type marks the region partial, because
            // its border is not fully observed; a neighbour whose reading merely lacks this type
            // does not.
            for (int[] offset : CARDINAL_OFFSETS) {
                if (!observations.containsKey(new CellKey(
                        group.dimension(),
                        new ChunkPos(chunk.x() + offset[0], chunk.z() + offset[1])
                ))) {
                    closedBoundary = false;
                }
            }
        }

        double meanConfidence = confidenceTotal / component.size();
        Completeness completeness = closedBoundary ? Completeness.COMPLETE : Completeness.PARTIAL;
        // Example: chunks (0,0) and (1,0) with Y 60..70 give X (8+24)/2=16, Y (130+130)/4=65, Z
        // 16/2=8, so (16, 65, 8). Division truncates toward zero.
        BlockPos anchor = new BlockPos(
                (int) (centerXTotal / component.size()),
                (int) (centerYTotal / (component.size() * 2L)),
                (int) (centerZTotal / component.size())
        );
        return new LocationObservation(
                id,
                EnvironmentRegions.locationType(group.environmentType()),
                group.dimension(),
                anchor,
                Optional.of(anchor),
                new FragmentedGeometry(
                        GeometryKind.CELL_REGION,
                        fragments,
                        completeness,
                        new Confidence(meanConfidence)
                ),
                regionTags(group.environmentType()),
                MetadataMap.empty()
        );
    }

    /**
     * Every region carries the shared region tag plus its environment type as a tag.
     */
    private static Set<Identifier> regionTags(Identifier environmentType) {
        LinkedHashSet<Identifier> tags = new LinkedHashSet<>();
        tags.add(EnvironmentRegions.REGION_TAG);
        tags.add(environmentType);
        return Set.copyOf(tags);
    }

    private static LocationId deterministicId(GroupKey group, ChunkPos seed) {
        return deterministicId(group, seed, 0);
    }

    // Skips ids already retired as merge aliases by bumping the generation suffix.
    private LocationId availableDeterministicId(GroupKey group, ChunkPos seed) {
        LocationId base = deterministicId(group, seed);
        if (!retiredIds.contains(base)) {
            return base;
        }
        // Tries generations 1 through 999,999 in order and takes the first one not retired;
        // running out throws.
        for (int generation = 1; generation < 1_000_000; generation++) {
            LocationId candidate = deterministicId(group, seed, generation);
            if (!retiredIds.contains(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to allocate environment region identity for " + seed);
    }

    private static LocationId deterministicId(GroupKey group, ChunkPos seed, int generation) {
        // Example: chunk (3,-2) gives cell/3/-2 at generation 0 and cell/3/-2/generation/2 at
        // generation 2; provider, location type and dimension identifier complete the identity
        // source.
        String sourceKey = "cell/" + seed.x() + "/" + seed.z();
        if (generation > 0) {
            sourceKey = sourceKey + "/generation/" + generation;
        }
        return LocationIds.derive(new LocationIdentitySource(
                EnvironmentRegions.PROVIDER,
                EnvironmentRegions.locationType(group.environmentType()),
                group.dimension().identifier(),
                sourceKey
        ));
    }

    /**
     * Missing boundary evidence on either side counts as connected, so readings without evidence
     * join any active neighbour; otherwise the first reading's evidence decides for the shared
     * face.
     */
    private static boolean connects(
            Identifier environmentType,
            CellObservation first,
            CellObservation second,
            CardinalChunkFace face
    ) {
        EnvironmentBoundaryEvidence firstEvidence = first.boundaries().get(environmentType);
        EnvironmentBoundaryEvidence secondEvidence = second.boundaries().get(environmentType);
        if (firstEvidence == null || secondEvidence == null) {
            return true;
        }
        return firstEvidence.connects(face, secondEvidence);
    }

    /**
     * One chunk's reading: a revision that orders updates, an inclusive vertical range, per-type
     * confidences in 0..1, and optional per-type boundary evidence used by connects.
     */
    public record CellObservation(
            ResourceKey<Level> dimension,
            ChunkPos chunk,
            long revision,
            int minimumY,
            int maximumY,
            Map<Identifier, Double> confidences,
            Map<Identifier, EnvironmentBoundaryEvidence> boundaries
    ) {
        public CellObservation {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
            if (revision < 0) {
                throw new IllegalArgumentException("Observation revision cannot be negative");
            }
            if (minimumY > maximumY) {
                throw new IllegalArgumentException("Environment cell vertical bounds must be ordered");
            }
            // Copies make the record immutable; Map.copyOf also rejects null keys and values.
            confidences = Map.copyOf(confidences);
            boundaries = Map.copyOf(boundaries);
            confidences.forEach((type, confidence) -> {
                Objects.requireNonNull(type, "environment type");
                if (!Double.isFinite(confidence) || confidence < 0.0 || confidence > 1.0) {
                    throw new IllegalArgumentException("Environment confidence must be between zero and one");
                }
            });
            // Evidence may be given only for types that also have a confidence.
            if (!confidences.keySet().containsAll(boundaries.keySet())) {
                throw new IllegalArgumentException("Boundary evidence requires matching environment confidence");
            }
        }

        public CellObservation(
                ResourceKey<Level> dimension,
                ChunkPos chunk,
                long revision,
                int minimumY,
                int maximumY,
                Map<Identifier, Double> confidences
        ) {
            // Form with no boundary evidence, so every adjacency of this reading connects.
            this(dimension, chunk, revision, minimumY, maximumY, confidences, Map.of());
        }
    }

    private record CellKey(ResourceKey<Level> dimension, ChunkPos chunk) {
    }

    /**
     * Regions never span dimensions or environment types, because each rebuild works within one of
     * these keys.
     */
    private record GroupKey(ResourceKey<Level> dimension, Identifier environmentType) {
    }
}
