package dev.jalranor.wildtrack.internal.observation;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A deterministic debounce queue with unique keys.
 *
 * <p>Keys are unique, so repeated writes for one key never queue more than one refresh.
 * Enqueueing an already-pending key preserves its first deadline and only unions the subterranean flag.
 * After a refresh, the key's next due time is held back by the cooldown.</p>
 */
public final class ChunkRefreshQueue<T> {

    private final long settleTicks;
    private final long cooldownTicks;
    private final ArrayDeque<T> order = new ArrayDeque<>();
    /**
     * Identity maps compare keys by reference, so callers must pass the same key instance for one
     * chunk or it queues separately.
     */
    private final Map<T, Pending> pending = new IdentityHashMap<>();
    private final Map<T, Long> lastRefresh = new IdentityHashMap<>();

    /**
     * @param settleTicks delay between first invalidation and refresh; must not be negative
     * @param cooldownTicks minimum distance between consecutive refreshes of the same key; must be at least one
     */
    public ChunkRefreshQueue(long settleTicks, long cooldownTicks) {
        if (settleTicks < 0L || cooldownTicks < 1L) {
            throw new IllegalArgumentException("Refresh timing must be non-negative with a positive cooldown");
        }
        this.settleTicks = settleTicks;
        this.cooldownTicks = cooldownTicks;
    }

    public synchronized boolean enqueue(T key, boolean affectsSubterranean, long currentTick) {
        Pending existing = pending.get(key);
        if (existing != null) {
            if (affectsSubterranean && !existing.affectsSubterranean()) {
                pending.put(key, new Pending(existing.dueTick(), true));
            }
            return false;
        }

        long due = currentTick + settleTicks;
        Long previous = lastRefresh.get(key);
        // The cooldown only delays a fresh entry. With settle 20, cooldown 100 and a refresh at
        // tick 50, enqueueing at tick 60 gives max(80, 150) = 150.
        if (previous != null) due = Math.max(due, previous + cooldownTicks);
        pending.put(key, new Pending(due, affectsSubterranean));
        order.addLast(key);
        return true;
    }

    /**
     * Removes the first due valid key within one complete queue rotation. Keys that are not yet due are
     * rotated to the back; keys that fail {@code valid} are dropped together with their cooldown state.
     */
    public synchronized Optional<Ready<T>> poll(long currentTick, Predicate<T> valid) {
        // The size is fixed before looping, so keys rotated to the back are not visited twice in
        // one poll.
        int candidates = order.size();
        for (int i = 0; i < candidates; i++) {
            T key = order.removeFirst();
            Pending state = pending.get(key);
            // Keys removed by forget stay in the deque until they are reached here and discarded.
            if (state == null) continue;

            if (!valid.test(key)) {
                pending.remove(key);
                lastRefresh.remove(key);
                continue;
            }
            if (state.dueTick() > currentTick) {
                order.addLast(key);
                continue;
            }

            pending.remove(key);
            // The refresh tick, not the due tick, starts the cooldown for the next enqueue.
            lastRefresh.put(key, currentTick);
            return Optional.of(new Ready<>(key, state.affectsSubterranean()));
        }
        return Optional.empty();
    }

    /** Removes both pending and cooldown state for the key. */
    public synchronized void forget(T key) {
        pending.remove(key);
        lastRefresh.remove(key);
    }

    public record Ready<T>(T key, boolean affectsSubterranean) {
    }

    private record Pending(long dueTick, boolean affectsSubterranean) {
    }
}
