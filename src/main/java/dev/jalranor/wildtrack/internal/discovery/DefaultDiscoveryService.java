/*
 * Tracks, for each online player, which locations each discovery policy currently counts them as
 * inside, and records for each subject (one player or the shared world) which locations it has
 * discovered. update drives everything: for each policy it queries the location runtime at the
 * policy's leave distance, enters locations within the enter distance, records first discoveries
 * and fires ENTER, FIRST_DISCOVERED and LEAVE events. Discoveries are held in bounded maps and
 * mirrored to a persistence sink, and restore reloads them. dataChanged, dataRemoved and remap
 * keep the records aligned with changes to locations. All state is guarded by the service's lock,
 * and listeners run while that lock is held.
 */
package dev.jalranor.wildtrack.internal.discovery;

import dev.jalranor.wildtrack.WildTrack;
import dev.jalranor.wildtrack.api.discovery.DiscoveryEvent;
import dev.jalranor.wildtrack.api.discovery.DiscoveryEventType;
import dev.jalranor.wildtrack.api.discovery.DiscoveryListener;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicy;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicyRegistry;
import dev.jalranor.wildtrack.api.discovery.DiscoveryScope;
import dev.jalranor.wildtrack.api.discovery.DiscoveryService;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubscription;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.query.LocationQuery;
import dev.jalranor.wildtrack.api.query.LocationQueryResult;
import dev.jalranor.wildtrack.api.query.QueryStatus;
import dev.jalranor.wildtrack.internal.location.DefaultLocationRuntime;
import dev.jalranor.wildtrack.internal.spatial.GeometryDistances;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DefaultDiscoveryService implements DiscoveryService {
    private final DefaultLocationRuntime locations;
    private final DiscoveryPolicyRegistry policies;
    private final int maximumSubjects;
    private final int maximumDiscoveriesPerSubject;
    private final int maximumListeners;
    /**
     * Maps each subject to its discovered (dimension, location id) pairs and their records. It is
     * bounded by maximumSubjects and maximumDiscoveriesPerSubject, and inserts past either limit
     * only increment droppedDiscoveries.
     */
    private final LinkedHashMap<DiscoverySubject, LinkedHashMap<DimensionLocation, DiscoveryRecord>> knowledge = new LinkedHashMap<>();
    /**
     * Maps each player to the (policy, location) pairs they are currently inside. A player's map
     * is removed once it becomes empty, so only players inside something keep an entry.
     */
    private final Map<UUID, Map<ActiveKey, ActiveEntry>> active = new HashMap<>();
    /**
     * Listeners are keyed by an ever-increasing id, so a subscription removes exactly its own
     * listener even when the same listener object was registered twice.
     */
    private final LinkedHashMap<Long, DiscoveryListener> listeners = new LinkedHashMap<>();
    /**
     * Both hooks default to no-op instances, so discovery works before persistence or alias
     * handling is wired up.
     */
    private DiscoveryPersistenceSink persistence = DiscoveryPersistenceSink.NONE;
    private DiscoveryAliasListener aliasListener = DiscoveryAliasListener.NONE;
    private long nextListenerId;
    private long droppedDiscoveries;
    private long listenerFailures;

    public DefaultDiscoveryService(
            DefaultLocationRuntime locations,
            DiscoveryPolicyRegistry policies,
            int maximumSubjects,
            int maximumDiscoveriesPerSubject,
            int maximumListeners
    ) {
        this.locations = Objects.requireNonNull(locations, "locations");
        this.policies = Objects.requireNonNull(policies, "policies");
        if (maximumSubjects < 1 || maximumDiscoveriesPerSubject < 1 || maximumListeners < 1) {
            throw new IllegalArgumentException("Discovery limits must be positive");
        }
        this.maximumSubjects = maximumSubjects;
        this.maximumDiscoveriesPerSubject = maximumDiscoveriesPerSubject;
        this.maximumListeners = maximumListeners;
    }

    public synchronized void persistence(DiscoveryPersistenceSink persistence) {
        this.persistence = Objects.requireNonNull(persistence, "persistence");
    }

    /**
     * Package-private, so only code in this package can install the alias hook.
     */
    synchronized void aliasListener(DiscoveryAliasListener aliasListener) {
        this.aliasListener = Objects.requireNonNull(aliasListener, "aliasListener");
    }

    public synchronized void update(UUID player, ResourceKey<Level> dimension, Vec3 position) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(position, "position");
        // Created on demand and dropped again at the end of the call if nothing stays active.
        Map<ActiveKey, ActiveEntry> playerActive = active.computeIfAbsent(player, ignored -> new HashMap<>());
        // Keys confirmed active in this call. The cleanup pass below uses it to detect absence.
        Set<ActiveKey> stillInside = new HashSet<>();
        Set<Identifier> completePolicies = new HashSet<>();
        for (DiscoveryPolicy policy : policies.policies()) {
            // The query radius is the leave distance, while entering needs the tighter enter
            // distance. For example, with enter 16 and leave 24, a location 20 away is not
            // entered, but once entered it stays active until the player is beyond 24.
            LocationQuery query = LocationQuery.builder()
                    .selector(policy.selector()).origin(position)
                    .within(policy.leaveDistance(), policy.distanceMetric())
                    .minimumConfidence(policy.minimumConfidence()).limit(LocationQuery.MAX_LIMIT)
                    .candidateBudget(LocationQuery.MAX_CANDIDATE_BUDGET).build();
            LocationQueryResult queryResult = locations.query(dimension, query);
            // Only queries that saw every candidate are trusted to prove a location is gone. A
            // budget-limited or result-limited query keeps its old entries alive.
            if (queryResult.status() == QueryStatus.COMPLETE) completePolicies.add(policy.id());
            for (LocationSnapshot location : queryResult.locations()) {
                ActiveKey key = new ActiveKey(policy.id(), location.id());
                ActiveEntry previous = playerActive.get(key);
                // The location is already active, so only its snapshot is refreshed. The original
                // subject is kept, and no event fires.
                if (previous != null) {
                    stillInside.add(key);
                    playerActive.put(key, new ActiveEntry(previous.subject(), location));
                    continue;
                }
                double distanceSquared = GeometryDistances.distanceSquared(position, location.geometry(), policy.distanceMetric());
                // The comparison uses squared distances, which avoids a square root. With
                // enterDistance 16 the bound is 256, so a candidate at squared distance 300 is
                // skipped this tick.
                if (distanceSquared > policy.enterDistance() * policy.enterDistance()) continue;
                // A shared-world policy attributes the discovery to the world as a whole, so one
                // player finding the location marks it for everyone.
                DiscoverySubject subject = policy.scope() == DiscoveryScope.SHARED_WORLD
                        ? DiscoverySubject.sharedWorld()
                        : DiscoverySubject.player(player);
                playerActive.put(key, new ActiveEntry(subject, location));
                stillInside.add(key);
                // ENTER fires on every new entry. FIRST_DISCOVERED fires only when discover
                // actually stored a new record, so it does not fire for known locations or when
                // the caps were hit.
                emit(new DiscoveryEvent(DiscoveryEventType.ENTER, subject, player, policy.id(), location));
                if (discover(subject, dimension, location, policy.id(), player)) {
                    emit(new DiscoveryEvent(DiscoveryEventType.FIRST_DISCOVERED, subject, player, policy.id(), location));
                }
            }
        }
        // Second pass over every active entry of this player, including entries whose policy
        // produced no results this call.
        Iterator<Map.Entry<ActiveKey, ActiveEntry>> activeLocations = playerActive.entrySet().iterator();
        while (activeLocations.hasNext()) {
            Map.Entry<ActiveKey, ActiveEntry> entry = activeLocations.next();
            ActiveEntry activeEntry = entry.getValue();
            // An entry from another dimension leaves as soon as the player is seen elsewhere,
            // whatever its query status.
            boolean changedDimension = !activeEntry.location().dimension().equals(dimension);
            // Absence only counts when the policy's query saw every candidate.
            boolean safelyAbsent = completePolicies.contains(entry.getKey().policyId())
                    && !stillInside.contains(entry.getKey());
            // Entries whose policy has since been unregistered also leave, because no query will
            // ever confirm them again.
            if (changedDimension || safelyAbsent || policies.find(entry.getKey().policyId()).isEmpty()) {
                activeLocations.remove();
                emit(new DiscoveryEvent(
                        DiscoveryEventType.LEAVE,
                        activeEntry.subject(),
                        player,
                        entry.getKey().policyId(),
                        activeEntry.location()
                ));
            }
        }
        if (playerActive.isEmpty()) active.remove(player);
    }

    public synchronized void playerDisconnected(UUID player) {
        // Every active entry gets a LEAVE event, so listeners see each ENTER matched even when the
        // player leaves mid-location.
        Map<ActiveKey, ActiveEntry> removed = active.remove(player);
        if (removed == null) return;
        removed.forEach((key, value) -> emit(new DiscoveryEvent(DiscoveryEventType.LEAVE, value.subject(), player, key.policyId(), value.location())));
    }

    /**
     * Refreshes the stored snapshot for every subject that knows this location, keeping the
     * original policy and triggering player. It also restores a snapshot that dataRemoved had
     * emptied. Subjects that never discovered the location get no event.
     */
    public synchronized void dataChanged(LocationSnapshot location) {
        DimensionLocation key = new DimensionLocation(location.dimension(), location.id());
        knowledge.forEach((subject, records) -> {
            DiscoveryRecord record = records.get(key);
            if (record == null) return;
            records.put(key, new DiscoveryRecord(record.policyId(), record.triggeringPlayer(), Optional.of(location)));
            emit(new DiscoveryEvent(DiscoveryEventType.DATA_CHANGED, subject, record.triggeringPlayer(), record.policyId(), location));
        });
    }

    public synchronized void dataRemoved(LocationSnapshot location) {
        DimensionLocation key = new DimensionLocation(location.dimension(), location.id());
        knowledge.forEach((subject, records) -> {
            DiscoveryRecord record = records.get(key);
            // The record stays, so isDiscovered remains true, but its snapshot is emptied so
            // snapshots() stops returning it. Already-empty records are skipped, so the alias hook
            // hears about each subject at most once.
            if (record == null || record.location().isEmpty()) return;
            records.put(key, new DiscoveryRecord(record.policyId(), record.triggeringPlayer(), Optional.empty()));
            aliasListener.removed(subject, location.dimension(), location.id());
        });
    }

    public synchronized void remap(ResourceKey<Level> dimension, LocationId alias, LocationId canonical) {
        // Remapping an id onto itself would delete the record, so it returns early.
        if (alias.equals(canonical)) return;
        DimensionLocation oldKey = new DimensionLocation(dimension, alias);
        DimensionLocation newKey = new DimensionLocation(dimension, canonical);
        knowledge.forEach((subject, records) -> {
            DiscoveryRecord old = records.remove(oldKey);
            if (old == null) return;
            // When the subject already knows the canonical id, its existing record wins and the
            // alias record is dropped. Otherwise the alias record moves over unchanged.
            DiscoveryRecord kept = records.computeIfAbsent(newKey, ignored -> old);
            // The alias row is deleted first and then the canonical row is written with the kept
            // record's policy and player, so the sink ends up with one row for the location.
            persistence.delete(subject, dimension, alias);
            persistence.upsert(new DurableRecord(subject, dimension, canonical, kept.policyId(), kept.triggeringPlayer()));
            aliasListener.removed(subject, dimension, alias);
        });
        // Active keys are rewritten in a copy, because the loop reads the original map while the
        // copy is changed. Snapshots inside the entries are left as they were.
        active.replaceAll((player, entries) -> {
            Map<ActiveKey, ActiveEntry> copy = new HashMap<>(entries);
            for (Map.Entry<ActiveKey, ActiveEntry> entry : entries.entrySet()) {
                if (entry.getKey().location().equals(alias)) {
                    copy.remove(entry.getKey());
                    copy.put(new ActiveKey(entry.getKey().policyId(), canonical), entry.getValue());
                }
            }
            return copy;
        });
    }

    @Override
    public synchronized boolean isDiscovered(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId location) {
        DimensionLocation key = new DimensionLocation(dimension, location);
        Map<DimensionLocation, DiscoveryRecord> subjectKnowledge = knowledge.get(subject);
        if (subjectKnowledge != null && subjectKnowledge.containsKey(key)) return true;
        Map<DimensionLocation, DiscoveryRecord> sharedKnowledge = knowledge.get(DiscoverySubject.sharedWorld());
        return subject.scope() == DiscoveryScope.PLAYER && sharedKnowledge != null && sharedKnowledge.containsKey(key);
    }

    @Override
    public synchronized List<LocationSnapshot> snapshots(DiscoverySubject subject) {
        LinkedHashMap<DimensionLocation, LocationSnapshot> visible = new LinkedHashMap<>();
        collectSnapshots(knowledge.get(subject), visible);
        if (subject.scope() == DiscoveryScope.PLAYER) collectSnapshots(knowledge.get(DiscoverySubject.sharedWorld()), visible);
        return List.copyOf(visible.values());
    }

    @Override
    public synchronized LocationQueryResult queryDiscovered(DiscoverySubject subject, ServerLevel level, LocationQuery query) {
        // Query with a larger limit, since undiscovered results are filtered out afterwards.
        LocationQuery widened = new LocationQuery(
                query.selector(), query.origin(), query.maximumDistance(), query.distanceMetric(),
                query.intersection(), query.acceptedCompleteness(), query.minimumConfidence(),
                LocationQuery.MAX_LIMIT, query.candidateBudget(), query.geometryMode()
        );
        // Filtering happens after the world query. For example, with limit 5 and 8 discovered
        // hits, the first 5 are returned with RESULT_LIMIT_REACHED. BUDGET_EXHAUSTED from the
        // world query always takes precedence, and the examined count is the world query's.
        LocationQueryResult world = locations.query(level, widened);
        List<LocationSnapshot> discovered = new ArrayList<>();
        for (LocationSnapshot location : world.locations()) {
            if (isDiscovered(subject, level.dimension(), location.id())) discovered.add(location);
        }
        boolean limited = discovered.size() > query.limit();
        List<LocationSnapshot> visible = limited ? List.copyOf(discovered.subList(0, query.limit())) : List.copyOf(discovered);
        QueryStatus status = world.status() == QueryStatus.BUDGET_EXHAUSTED
                ? QueryStatus.BUDGET_EXHAUSTED
                : limited ? QueryStatus.RESULT_LIMIT_REACHED : world.status();
        return new LocationQueryResult(visible, status, world.examinedCandidates());
    }

    @Override
    public synchronized DiscoverySubscription listen(DiscoveryListener listener) {
        Objects.requireNonNull(listener, "listener");
        // Unsubscribing frees a slot. Running a subscription twice does nothing the second time.
        if (listeners.size() >= maximumListeners) throw new IllegalStateException("Discovery listener capacity reached");
        long id = nextListenerId++;
        listeners.put(id, listener);
        return () -> {
            synchronized (this) {
                listeners.remove(id);
            }
        };
    }

    /**
     * Clears only presence data, without emitting LEAVE events. Discoveries, listeners and
     * counters are kept.
     */
    public synchronized void resetRuntimeState() {
        active.clear();
    }

    /**
     * Clears in-memory discoveries as well, but neither touches the persistence sink nor resets
     * the dropped or failure counters.
     */
    public synchronized void resetAll() {
        active.clear();
        knowledge.clear();
    }

    public synchronized boolean restore(DurableRecord record) {
        // A stored id that now resolves to a different canonical id is rewritten in the sink
        // before the capacity checks, so the row is rewritten even when the restore is then
        // dropped.
        LocationId canonical = locations.canonicalId(record.location());
        if (!canonical.equals(record.location())) {
            persistence.delete(record.subject(), record.dimension(), record.location());
            record = new DurableRecord(record.subject(), record.dimension(), canonical, record.policyId(), record.triggeringPlayer());
            persistence.upsert(record);
        }
        LinkedHashMap<DimensionLocation, DiscoveryRecord> records = knowledge.get(record.subject());
        if (records == null) {
            if (knowledge.size() >= maximumSubjects) {
                droppedDiscoveries++;
                return false;
            }
            records = new LinkedHashMap<>();
            knowledge.put(record.subject(), records);
        }
        // Unlike discover, there is no duplicate check. A restored record for a key already
        // present replaces it, and nothing is persisted or emitted.
        if (records.size() >= maximumDiscoveriesPerSubject) {
            droppedDiscoveries++;
            return false;
        }
        // The snapshot comes from the current runtime and can be empty. Such a record counts as
        // discovered but stays out of snapshots() until dataChanged supplies one.
        Optional<LocationSnapshot> snapshot = locations.findById(record.dimension(), record.location());
        records.put(new DimensionLocation(record.dimension(), record.location()), new DiscoveryRecord(record.policyId(), record.triggeringPlayer(), snapshot));
        return true;
    }

    public synchronized Stats stats() {
        int records = knowledge.values().stream().mapToInt(Map::size).sum();
        int activeEntries = active.values().stream().mapToInt(Map::size).sum();
        return new Stats(knowledge.size(), records, activeEntries, listeners.size(), droppedDiscoveries, listenerFailures);
    }

    /**
     * Returns true only when a new record was stored and persisted. An existing record returns
     * false without counting as dropped. Hitting the subject limit or the per-subject limit counts
     * as dropped.
     */
    private boolean discover(DiscoverySubject subject, ResourceKey<Level> dimension, LocationSnapshot location, Identifier policyId, UUID triggeringPlayer) {
        LinkedHashMap<DimensionLocation, DiscoveryRecord> records = knowledge.get(subject);
        if (records == null) {
            if (knowledge.size() >= maximumSubjects) {
                droppedDiscoveries++;
                return false;
            }
            records = new LinkedHashMap<>();
            knowledge.put(subject, records);
        }
        DimensionLocation key = new DimensionLocation(dimension, location.id());
        // The duplicate check comes before the per-subject limit, so rediscovering a known
        // location at a full subject is not counted as a drop.
        if (records.containsKey(key)) return false;
        if (records.size() >= maximumDiscoveriesPerSubject) {
            droppedDiscoveries++;
            return false;
        }
        records.put(key, new DiscoveryRecord(policyId, triggeringPlayer, Optional.of(location)));
        // The record is written to the sink only after it is stored in memory, so drops never
        // reach persistence.
        persistence.upsert(new DurableRecord(subject, dimension, location.id(), policyId, triggeringPlayer));
        return true;
    }

    private static void collectSnapshots(Map<DimensionLocation, DiscoveryRecord> records, Map<DimensionLocation, LocationSnapshot> snapshots) {
        if (records == null) return;
        for (Map.Entry<DimensionLocation, DiscoveryRecord> entry : records.entrySet()) {
            entry.getValue().location().ifPresent(location -> snapshots.put(entry.getKey(), location));
        }
    }

    private void emit(DiscoveryEvent event) {
        // Dispatch runs over a copy, so a listener that unsubscribes during its callback does not
        // disturb the loop. The lock is reentrant, so that unsubscribe can take it. Only
        // RuntimeExceptions are caught, and any other Throwable escapes and aborts the rest of
        // dispatch.
        for (DiscoveryListener listener : List.copyOf(listeners.values())) {
            try {
                listener.onDiscoveryEvent(event);
            } catch (RuntimeException exception) {
                listenerFailures++;
                // Log the first failure and then every hundredth one.
                if (listenerFailures == 1L || listenerFailures % 100L == 0L) {
                    WildTrack.LOGGER.warn("Discovery listener failed {} time(s), latest event was {} for {}", listenerFailures, event.type(), event.location().id(), exception);
                }
            }
        }
    }

    /**
     * A point-in-time summary: discoveries and activeEntries are summed over all subjects and all
     * players under the lock.
     */
    public record Stats(int subjects, int discoveries, int activeEntries, int listeners, long droppedDiscoveries, long listenerFailures) {}

    /**
     * The persisted form of a discovery. Every component is required, and it has no snapshot,
     * which restore looks up again.
     */
    public record DurableRecord(
            DiscoverySubject subject,
            ResourceKey<Level> dimension,
            LocationId location,
            Identifier policyId,
            UUID triggeringPlayer
    ) {
        public DurableRecord {
            Objects.requireNonNull(subject, "subject");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(location, "location");
            Objects.requireNonNull(policyId, "policyId");
            Objects.requireNonNull(triggeringPlayer, "triggeringPlayer");
        }
    }

    private record DimensionLocation(ResourceKey<Level> dimension, LocationId location) {}
    /**
     * The location is empty once the location has been removed, while the discovery itself is
     * kept.
     */
    private record DiscoveryRecord(Identifier policyId, UUID triggeringPlayer, Optional<LocationSnapshot> location) {}
    private record ActiveKey(Identifier policyId, LocationId location) {}
    private record ActiveEntry(DiscoverySubject subject, LocationSnapshot location) {}
}
