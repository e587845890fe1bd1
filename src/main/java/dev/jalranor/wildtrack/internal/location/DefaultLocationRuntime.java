package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.metadata.MetadataKey;
import dev.jalranor.wildtrack.api.provider.LocationCoverageObserver;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.LocationProviderRegistry;
import dev.jalranor.wildtrack.api.provider.LocationPublisher;
import dev.jalranor.wildtrack.api.provider.ProviderCapability;
import dev.jalranor.wildtrack.api.provider.ProviderDescriptor;
import dev.jalranor.wildtrack.api.provider.ProviderId;
import dev.jalranor.wildtrack.api.query.LocationCoverageQuery;
import dev.jalranor.wildtrack.api.query.LocationCoverageReport;
import dev.jalranor.wildtrack.api.query.LocationQuery;
import dev.jalranor.wildtrack.api.query.LocationQueryResult;
import dev.jalranor.wildtrack.api.query.LocationService;
import dev.jalranor.wildtrack.api.query.QueryGeometryMode;
import dev.jalranor.wildtrack.api.query.QueryStatus;
import dev.jalranor.wildtrack.internal.spatial.GeometryDistances;
import dev.jalranor.wildtrack.internal.spatial.InvalidatedGeometry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A single read-write lock guards every map and the listener list. Queries take the read lock and
 * mutations take the write lock. Mutation listeners are called while the write lock is still held.
 */
public final class DefaultLocationRuntime implements LocationService, LocationProviderRegistry {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<ProviderId, ProviderDescriptor> providers = new HashMap<>();
    private final Map<ProviderId, LocationCoverageObserver> coverageObservers = new HashMap<>();
    private final Map<LocationId, ProviderId> owners = new HashMap<>();
    private final Map<LocationId, LocationId> aliases = new HashMap<>();
    private final Map<ResourceKey<Level>, ChunkBucketIndex> indexes = new HashMap<>();
    private final List<LocationMutationListener> mutationListeners = new ArrayList<>();

    /** Registers a location mutation listener; the number of listeners is bounded. */
    public void addMutationListener(LocationMutationListener listener) {
        Objects.requireNonNull(listener, "listener");
        lock.writeLock().lock();
        try {
            // At most 64 listeners are allowed. Adding the 65th throws.
            if (mutationListeners.size() >= 64) {
                throw new IllegalStateException("Location mutation listener capacity reached");
            }
            mutationListeners.add(listener);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public LocationPublisher register(ProviderDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        // The capability is checked before locking, so a rejected descriptor never reaches the
        // registry.
        if (!descriptor.capabilities().contains(ProviderCapability.PUBLISH_LOCATIONS)) {
            throw new IllegalArgumentException("A location publisher requires PUBLISH_LOCATIONS capability");
        }
        lock.writeLock().lock();
        try {
            // On a duplicate id the first descriptor stays and registration fails.
            if (providers.putIfAbsent(descriptor.id(), descriptor) != null) {
                throw new IllegalStateException("Provider is already registered: " + descriptor.id());
            }
        } finally {
            lock.writeLock().unlock();
        }
        return new ProviderPublisher(descriptor.id());
    }

    @Override
    public LocationQueryResult query(ServerLevel level, LocationQuery query) {
        Objects.requireNonNull(level, "level");
        return query(level.dimension(), query);
    }

    @Override
    public void registerCoverageObserver(ProviderId provider, LocationCoverageObserver observer) {
        Objects.requireNonNull(provider, "provider");
        Objects.requireNonNull(observer, "observer");
        lock.writeLock().lock();
        try {
            if (!providers.containsKey(provider)) {
                throw new IllegalArgumentException("Provider is not registered: " + provider);
            }
            if (coverageObservers.putIfAbsent(provider, observer) != null) {
                throw new IllegalStateException("Coverage observer is already registered: " + provider);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public LocationCoverageReport observeAvailable(
            ServerLevel level,
            LocationCoverageQuery query
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(query, "query");
        // The observer is looked up under the read lock and called after the lock is released. A
        // read lock cannot be upgraded to a write lock, so an observer that publishes while the
        // read lock is held would deadlock.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Source observations require the server thread");
        }

        final LocationCoverageObserver observer;
        lock.readLock().lock();
        try {
            observer = coverageObservers.get(query.provider());
        } finally {
            lock.readLock().unlock();
        }
        // A provider without an observer gets an unsupported report. A null report from an
        // observer throws instead of being passed on.
        return observer == null
                ? LocationCoverageReport.unsupported()
                : Objects.requireNonNull(observer.observeAvailable(level, query), "coverage report");
    }

    /** Queries a dimension directly, without needing a server level. */
    public LocationQueryResult query(ResourceKey<Level> dimension, LocationQuery query) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(query, "query");
        lock.readLock().lock();
        try {
            ChunkBucketIndex index = indexes.get(dimension);
            Collection<LocationSnapshot> candidates = index == null ? List.of() : index.candidates(query);
            List<ScoredLocation> matches = new ArrayList<>();
            int examined = 0;
            boolean exhausted = false;
            for (LocationSnapshot location : candidates) {
                // The budget is checked before counting, so examined never exceeds
                // candidateBudget. With budget 3 and 5 candidates, examined is 3 and the status is
                // BUDGET_EXHAUSTED. With exactly 3 candidates the loop ends normally and the
                // status is COMPLETE.
                if (examined >= query.candidateBudget()) {
                    exhausted = true;
                    break;
                }
                examined++;
                if (!matches(query, location)) {
                    continue;
                }
                // Without an origin every distance is 0 and no sort happens, so results keep the
                // index's candidate order.
                double distanceSquared = query.origin()
                        .map(origin -> distanceSquared(query, location, origin))
                        .orElse(0.0);
                matches.add(new ScoredLocation(location, distanceSquared));
            }
            if (query.origin().isPresent()) {
                // Equal distances are ordered by id text, so the result order is deterministic.
                matches.sort(Comparator.comparingDouble(ScoredLocation::distanceSquared)
                        .thenComparing(scored -> scored.location().id().toString()));
            }

            // The check is strict, so exactly limit matches still reports COMPLETE. Budget
            // exhaustion takes precedence over the limit status.
            boolean resultLimitReached = matches.size() > query.limit();
            List<LocationSnapshot> locations = matches.stream()
                    .limit(query.limit())
                    .map(ScoredLocation::location)
                    .toList();
            QueryStatus status = exhausted ? QueryStatus.BUDGET_EXHAUSTED
                    : resultLimitReached ? QueryStatus.RESULT_LIMIT_REACHED : QueryStatus.COMPLETE;
            return new LocationQueryResult(locations, status, examined);
        } finally {
            lock.readLock().unlock();
        }
    }

    private static boolean matches(LocationQuery query, LocationSnapshot location) {
        // Confidence equal to the minimum passes.
        if (!query.selector().matches(location)
                || !query.acceptedCompleteness().contains(location.geometry().completeness())
                || location.geometry().confidence().value() < query.minimumConfidence()) {
            return false;
        }
        if (query.intersection().isPresent()) {
            AABB bounds = query.intersection().orElseThrow();
            // ENVELOPE mode tests the bounding envelope instead of the geometry itself.
            boolean intersects = query.geometryMode() == QueryGeometryMode.ENVELOPE
                    ? location.geometry().envelope().intersects(bounds)
                    : location.geometry().intersects(bounds);
            if (!intersects) {
                return false;
            }
        }
        if (query.maximumDistance().isPresent()) {
            // A query with a maximum distance must also carry an origin, or orElseThrow fails.
            // Squared values are compared, so a maximum of 10 accepts distanceSquared up to 100.
            double distanceSquared = distanceSquared(query, location, query.origin().orElseThrow());
            double maximum = query.maximumDistance().getAsDouble();
            return distanceSquared <= maximum * maximum;
        }
        return true;
    }

    private static double distanceSquared(LocationQuery query, LocationSnapshot location, Vec3 origin) {
        return query.geometryMode() == QueryGeometryMode.ENVELOPE
                ? GeometryDistances.distanceSquared(
                origin, location.geometry().envelope(), query.distanceMetric())
                : GeometryDistances.distanceSquared(
                origin, location.geometry(), query.distanceMetric());
    }

    @Override
    public Optional<LocationSnapshot> findById(ServerLevel level, LocationId id) {
        Objects.requireNonNull(level, "level");
        return findById(level.dimension(), id);
    }

    public Optional<LocationSnapshot> findById(ResourceKey<Level> dimension, LocationId id) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(id, "id");
        lock.readLock().lock();
        try {
            ChunkBucketIndex index = indexes.get(dimension);
            // Retired ids resolve to their canonical id before lookup. Aliases are shared across
            // all dimensions.
            LocationId canonical = aliases.getOrDefault(id, id);
            return index == null ? Optional.empty() : index.get(canonical);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Resolves retired merge members to their canonical ID. */
    public LocationId canonicalId(LocationId id) {
        Objects.requireNonNull(id, "id");
        lock.readLock().lock();
        try {
            return aliases.getOrDefault(id, id);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Clears all ownership, alias and index state. */
    public void resetKnowledge() {
        lock.writeLock().lock();
        try {
            owners.clear();
            aliases.clear();
            indexes.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Restores retired-ID aliases for a provider, flattening alias chains to their final target. */
    public void restoreAliases(ProviderId provider, Map<LocationId, LocationId> restored) {
        Objects.requireNonNull(provider, "provider");
        // The caller's map is copied before locking. Map.copyOf rejects null keys and values.
        Map<LocationId, LocationId> records = Map.copyOf(restored);
        lock.writeLock().lock();
        try {
            if (!providers.containsKey(provider)) {
                throw new IllegalArgumentException("Unknown location provider: " + provider);
            }
            Map<LocationId, LocationId> flattened = new HashMap<>();
            for (LocationId alias : records.keySet()) {
                // Each chain is resolved to its final target. With a→b and b→c, both a and b map
                // to c.
                LocationId target = flattenAlias(alias, records);
                if (alias.equals(target)) {
                    throw new IllegalArgumentException("Location alias cycle contains " + alias);
                }
                // An alias already owned by this provider is accepted. One owned by another
                // provider throws here, before anything is written.
                ProviderId owner = owners.get(alias);
                if (owner != null && !owner.equals(provider)) {
                    throw new IllegalStateException(
                            "Restored alias is owned by another provider: " + alias);
                }
                flattened.put(alias, target);
            }
            flattened.forEach((alias, target) -> {
                owners.putIfAbsent(alias, provider);
                aliases.put(alias, target);
            });
        } finally {
            lock.writeLock().unlock();
        }
    }

    private static LocationId flattenAlias(
            LocationId start,
            Map<LocationId, LocationId> records
    ) {
        // The visited set turns a cycle such as a→b, b→a into an exception instead of an endless
        // loop.
        Set<LocationId> visited = new HashSet<>();
        LocationId current = start;
        while (records.containsKey(current)) {
            if (!visited.add(current)) {
                throw new IllegalArgumentException("Location alias cycle contains " + current);
            }
            current = records.get(current);
        }
        return current;
    }

    private final class ProviderPublisher implements LocationPublisher {
        private final ProviderId provider;

        private ProviderPublisher(ProviderId provider) {
            this.provider = provider;
        }

        @Override
        public ProviderId provider() {
            return provider;
        }

        @Override
        public void upsert(LocationObservation observation) {
            Objects.requireNonNull(observation, "observation");
            lock.writeLock().lock();
            try {
                upsertLocked(observation);
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void merge(LocationObservation canonical, Set<LocationId> replacedIds) {
            Objects.requireNonNull(canonical, "canonical");
            // Set.copyOf rejects null elements. The canonical id may not appear among the replaced
            // ids, or it would alias itself.
            Set<LocationId> replaced = Set.copyOf(replacedIds);
            if (replaced.contains(canonical.id())) {
                throw new IllegalArgumentException("Canonical location cannot replace itself");
            }
            lock.writeLock().lock();
            try {
                // An id that already resolves elsewhere cannot take on new replaced ids.
                if (aliases.containsKey(canonical.id())) {
                    throw new IllegalStateException(
                            "A retired alias cannot become canonical: " + canonical.id());
                }
                // Every ownership check runs before anything is written, so a rejected merge
                // leaves state unchanged. An id with no owner is rejected too.
                for (LocationId replacedId : replaced) {
                    ProviderId owner = owners.get(replacedId);
                    if (!provider.equals(owner)) {
                        throw new IllegalStateException(
                                "Merged location " + replacedId + " is not owned by provider " + provider);
                    }
                }

                // The canonical snapshot is written first. This makes the lookup below succeed,
                // and publish or change events fire before onMerged.
                upsertLocked(canonical);
                for (LocationId replacedId : replaced) {
                    // Replaced ids are removed from every dimension, not only the canonical one.
                    for (ChunkBucketIndex index : indexes.values()) {
                        index.remove(replacedId);
                    }
                }
                // Existing aliases that point at a replaced id are redirected so every alias stays
                // one hop long. With x→r, merging r into c gives x→c.
                aliases.replaceAll(
                        (alias, target) -> replaced.contains(target) ? canonical.id() : target
                );
                for (LocationId replacedId : replaced) {
                    aliases.put(replacedId, canonical.id());
                }
                // The upsert above guarantees an index for this dimension holding the canonical
                // id.
                LocationSnapshot snapshot = indexes.get(canonical.dimension()).get(canonical.id()).orElseThrow();
                mutationListeners.forEach(listener -> listener.onMerged(snapshot, replaced));
            } finally {
                lock.writeLock().unlock();
            }
        }

        private void upsertLocked(LocationObservation observation) {
            // Retired ids stay retired. Only removing their canonical location frees them again.
            if (aliases.containsKey(observation.id())) {
                throw new IllegalStateException(
                        "A retired alias cannot be published again: " + observation.id());
            }
            // The first provider to publish an id owns it. Any later publish by another provider
            // throws.
            ProviderId existingOwner = owners.putIfAbsent(observation.id(), provider);
            if (existingOwner != null && !existingOwner.equals(provider)) {
                throw new IllegalStateException("Location " + observation.id() + " is owned by provider "
                        + existingOwner);
            }
            // The previous snapshot is found in any dimension before cross-dimension removal.
            // Moving a location to another dimension therefore reports a data change, not a new
            // publication.
            LocationSnapshot previous = findSnapshotLocked(observation.id()).orElse(null);
            removeFromOtherDimension(observation.id(), observation.dimension());
            LocationSnapshot snapshot = new LocationSnapshot(observation.id(), observation.type(), provider,
                    observation.dimension(), observation.anchor(), observation.center(),
                    observation.geometry(), observation.tags(), observation.metadata());
            indexes.computeIfAbsent(observation.dimension(), ignored -> new ChunkBucketIndex()).put(snapshot);
            // Republishing an equivalent snapshot notifies no listener.
            if (previous == null) {
                mutationListeners.forEach(listener -> listener.onPublished(snapshot));
            } else if (!equivalent(previous, snapshot)) {
                mutationListeners.forEach(listener -> listener.onDataChanged(snapshot));
            }
        }

        private Optional<LocationSnapshot> findSnapshotLocked(LocationId id) {
            for (ChunkBucketIndex index : indexes.values()) {
                Optional<LocationSnapshot> found = index.get(id);
                if (found.isPresent()) {
                    return found;
                }
            }
            return Optional.empty();
        }

        private void removeFromOtherDimension(LocationId id, ResourceKey<Level> targetDimension) {
            indexes.forEach((dimension, index) -> {
                if (!dimension.equals(targetDimension)) {
                    index.remove(id);
                }
            });
        }

        @Override
        public boolean remove(LocationId id) {
            Objects.requireNonNull(id, "id");
            lock.writeLock().lock();
            try {
                // Only the owner can remove an id. A retired alias cannot be removed directly.
                if (!provider.equals(owners.get(id))) {
                    return false;
                }
                if (aliases.containsKey(id)) {
                    return false;
                }
                boolean removed = false;
                LocationSnapshot removedSnapshot = null;
                for (ChunkBucketIndex index : indexes.values()) {
                    LocationSnapshot candidate = index.remove(id);
                    if (candidate != null) {
                        removedSnapshot = candidate;
                    }
                    removed |= candidate != null;
                }
                // Ownership is dropped even when no snapshot was indexed. Aliases that point at
                // this id, and their ownership, are dropped too, so those retired ids can be
                // published again.
                owners.remove(id);
                var iterator = aliases.entrySet().iterator();
                while (iterator.hasNext()) {
                    var alias = iterator.next();
                    if (alias.getValue().equals(id)) {
                        owners.remove(alias.getKey());
                        iterator.remove();
                    }
                }
                // onRemoved fires only when a snapshot was actually indexed.
                if (removedSnapshot != null) {
                    LocationSnapshot finalRemovedSnapshot = removedSnapshot;
                    mutationListeners.forEach(listener -> listener.onRemoved(finalRemovedSnapshot));
                }
                return removed;
            } finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void invalidate(LocationId id) {
            Objects.requireNonNull(id, "id");
            lock.writeLock().lock();
            try {
                // Ids owned by another provider are ignored without error. The geometry is wrapped
                // and all other fields are kept. No listener is notified.
                if (!provider.equals(owners.get(id))) {
                    return;
                }
                for (ChunkBucketIndex index : indexes.values()) {
                    index.get(id).ifPresent(existing -> index.put(new LocationSnapshot(
                            existing.id(), existing.type(), existing.provider(), existing.dimension(),
                            existing.anchor(), existing.center(),
                            new InvalidatedGeometry(existing.geometry()),
                            existing.tags(), existing.metadata()
                    )));
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    private record ScoredLocation(LocationSnapshot location, double distanceSquared) {}

    /**
     * Geometry is compared by kind, completeness, confidence, envelope and known fragments, not by
     * geometry equality. Metadata is compared key by key after the key sets match.
     */
    private static boolean equivalent(LocationSnapshot first, LocationSnapshot second) {
        if (!first.type().equals(second.type())
                || !first.provider().equals(second.provider())
                || !first.dimension().equals(second.dimension())
                || !first.anchor().equals(second.anchor())
                || !first.center().equals(second.center())
                || !first.tags().equals(second.tags())
                || first.geometry().kind() != second.geometry().kind()
                || first.geometry().completeness() != second.geometry().completeness()
                || !first.geometry().confidence().equals(second.geometry().confidence())
                || !first.geometry().envelope().equals(second.geometry().envelope())
                || !first.geometry().knownFragments().equals(second.geometry().knownFragments())
                || !first.metadata().keys().equals(second.metadata().keys())) {
            return false;
        }
        for (MetadataKey<?> key : first.metadata().keys()) {
            if (!first.metadata().get(key).equals(second.metadata().get(key))) {
                return false;
            }
        }
        return true;
    }
}
