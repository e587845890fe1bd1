/*
 * Keeps server-side observation leases in insertion order, keyed by random UUID. Each lease
 * expires at an absolute tick on an internal clock that only advanceTo moves forward. Every public
 * method except limits, cancel and clear first prunes leases whose expiry tick has been reached,
 * so capacity checks, lookups and chunk selection see only live leases. request checks bounds and
 * both capacity limits before storing a lease, and renew replaces a lease in place with a duration
 * counted from the current tick. subterraneanTargets turns subterranean leases into loaded chunks
 * around their centers, nearest rings first, capped at the active-chunk limit.
 */
package dev.jalranor.wildtrack.internal.runtime;

import dev.jalranor.wildtrack.api.runtime.RuntimeObservationCapability;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationDemand;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationLease;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationLimits;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationService;
import dev.jalranor.wildtrack.internal.subterranean.SubterraneanCoveragePlanner.ChunkRef;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/** Server-owned, TTL-bound runtime demand registry. */
public final class RuntimeObservationDemandRegistry implements RuntimeObservationService {
    private final RuntimeObservationLimits limits;
    /**
     * Insertion order is kept, and put on an existing key keeps that key's position, so renewed
     * leases stay where they were and subterraneanTargets visits leases oldest first.
     */
    private final LinkedHashMap<UUID, RuntimeObservationLease> leases = new LinkedHashMap<>();
    /**
     * Starts at 0 and is reset to 0 by clear; with currentTick 100 a 20-tick demand expires at 120
     * and is pruned once the clock reaches 120.
     */
    private long currentTick;

    public RuntimeObservationDemandRegistry(RuntimeObservationLimits limits) {
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    @Override
    public RuntimeObservationLimits limits() {
        return limits;
    }

    @Override
    public synchronized RuntimeObservationLease request(RuntimeObservationDemand demand) {
        Objects.requireNonNull(demand, "demand");
        // Pruning first means expired leases free both the global and the per-owner capacity
        // before either is checked.
        removeExpired();
        validateBounds(demand.radius(), demand.durationTicks());
        if (leases.size() >= limits.maximumLeases()) {
            throw new IllegalStateException("Runtime observation lease capacity is full");
        }
        long ownerLeases = leases.values().stream().filter(lease -> lease.demand().owner().equals(demand.owner())).count();
        if (ownerLeases >= limits.maximumLeasesPerOwner()) {
            throw new IllegalStateException("Runtime observation owner lease capacity is full");
        }
        UUID id = UUID.randomUUID();
        RuntimeObservationLease lease = new RuntimeObservationLease(
                id,
                demand,
                Math.addExact(currentTick, demand.durationTicks())
        );
        leases.put(id, lease);
        return lease;
    }

    @Override
    public synchronized Optional<RuntimeObservationLease> renew(UUID leaseId, int durationTicks) {
        Objects.requireNonNull(leaseId, "leaseId");
        removeExpired();
        // Radius 0 always passes the radius check, so only the new duration is validated here: it
        // must lie between 1 and maximumDurationTicks.
        validateBounds(0, durationTicks);
        RuntimeObservationLease existing = leases.get(leaseId);
        if (existing == null) {
            // Unknown ids and leases that expired before this call both yield empty.
            return Optional.empty();
        }
        RuntimeObservationDemand previous = existing.demand();
        RuntimeObservationDemand renewedDemand = new RuntimeObservationDemand(
                previous.owner(),
                previous.dimension(),
                previous.center(),
                previous.radius(),
                durationTicks,
                previous.capabilities()
        );
        // The new expiry counts from the current tick, not from the old expiry: a lease expiring
        // at 150, renewed for 20 ticks at tick 100, now expires at 120.
        RuntimeObservationLease renewed = new RuntimeObservationLease(
                leaseId,
                renewedDemand,
                Math.addExact(currentTick, durationTicks)
        );
        leases.put(leaseId, renewed);
        return Optional.of(renewed);
    }

    @Override
    public synchronized Optional<RuntimeObservationLease> lease(UUID leaseId) {
        Objects.requireNonNull(leaseId, "leaseId");
        removeExpired();
        return Optional.ofNullable(leases.get(leaseId));
    }

    @Override
    public synchronized boolean cancel(UUID leaseId) {
        // Does not prune first; returns true only when the id was still present in the map.
        Objects.requireNonNull(leaseId, "leaseId");
        return leases.remove(leaseId) != null;
    }

    public synchronized void advanceTo(long serverTick) {
        if (serverTick < currentTick) {
            throw new IllegalArgumentException("Runtime observation clock cannot move backwards");
        }
        currentTick = serverTick;
        removeExpired();
    }

    public synchronized List<ChunkRef> subterraneanTargets(Set<ChunkRef> loaded) {
        Objects.requireNonNull(loaded, "loaded");
        removeExpired();
        // A set, so chunks covered by several leases are listed once, in first-seen order.
        LinkedHashSet<ChunkRef> selected = new LinkedHashSet<>();
        for (RuntimeObservationLease lease : leases.values()) {
            RuntimeObservationDemand demand = lease.demand();
            if (!demand.capabilities().contains(RuntimeObservationCapability.SUBTERRANEAN)) {
                continue;
            }
            // Offsets come nearest ring first, so when the cap is hit the chunks closest to each
            // center are the ones kept.
            for (Offset offset : offsets(demand.radius())) {
                ChunkRef candidate = new ChunkRef(
                        demand.dimension(),
                        new ChunkPos(demand.center().x() + offset.x(), demand.center().z() + offset.z())
                );
                // Only chunks already in the loaded set are selected; this method never requests
                // loading.
                if (!loaded.contains(candidate)) {
                    continue;
                }
                selected.add(candidate);
                // Returns as soon as the selection reaches maximumActiveChunks, so later leases
                // may contribute no chunks.
                if (selected.size() >= limits.maximumActiveChunks()) {
                    return List.copyOf(selected);
                }
            }
        }
        return List.copyOf(selected);
    }

    public synchronized int activeLeases() {
        removeExpired();
        return leases.size();
    }

    /**
     * Drops all leases and rewinds the clock to 0, so the next advanceTo accepts any non-negative
     * tick.
     */
    public synchronized void clear() {
        leases.clear();
        currentTick = 0L;
    }

    private void validateBounds(int radius, int durationTicks) {
        // Radius is only bounded from above; duration must be at least 1 tick and at most
        // maximumDurationTicks.
        if (radius > limits.maximumRadius()) {
            throw new IllegalArgumentException("Runtime observation radius exceeds server limit");
        }
        if (durationTicks < 1 || durationTicks > limits.maximumDurationTicks()) {
            throw new IllegalArgumentException("Runtime observation duration exceeds server limit");
        }
    }

    private void removeExpired() {
        Iterator<RuntimeObservationLease> iterator = leases.values().iterator();
        while (iterator.hasNext()) {
            // Expiry is inclusive: a lease with expiresAtTick 120 is removed once currentTick is
            // 120.
            if (iterator.next().expiresAtTick() <= currentTick) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds all (2r+1)^2 offsets of the square around the center, 9 for radius 1, sorted by ring,
     * then z, then x; for radius 1 the order is (0,0), then (-1,-1), (0,-1), (1,-1), (-1,0),
     * (1,0), (-1,1), (0,1), (1,1).
     */
    private static List<Offset> offsets(int radius) {
        List<Offset> offsets = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                offsets.add(new Offset(x, z));
            }
        }
        offsets.sort(Comparator.comparingInt(Offset::distance)
                .thenComparingInt(Offset::z)
                .thenComparingInt(Offset::x));
        return offsets;
    }

    private record Offset(int x, int z) {
        /**
         * Chebyshev distance, so each ring is a square outline around the center.
         */
        private int distance() {
            return Math.max(Math.abs(x), Math.abs(z));
        }
    }
}
