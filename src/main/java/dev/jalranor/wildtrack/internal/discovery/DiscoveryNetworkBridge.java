/*
 * Queues location updates for each player and sends them to clients in rate-limited batches at the
 * end of each server tick. register attaches a single bridge to the discovery service, the server
 * lifecycle, player connections and ticks. On join a player gets a reset followed by all of their
 * visible snapshots. First-discovery, data-change and alias-removal events add upserts or
 * removals, and flush drains the queues. The pending queues and the counters are shared by all
 * these callbacks and are used under the bridge's lock. A newer payload for the same dimension and
 * location replaces the older one still in the queue.
 */
package dev.jalranor.wildtrack.internal.discovery;

import dev.jalranor.wildtrack.api.discovery.DiscoveryEvent;
import dev.jalranor.wildtrack.api.discovery.DiscoveryEventType;
import dev.jalranor.wildtrack.api.discovery.DiscoveryScope;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.internal.network.DiscoveryLocationPayload;
import dev.jalranor.wildtrack.internal.network.DiscoveryResetPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class DiscoveryNetworkBridge {
	/**
	 * Cap on queued locations per player; past it the least recently queued entries are evicted
	 * and counted as dropped.
	 */
	private static final int MAXIMUM_PENDING_PER_PLAYER = 32_768;
	/**
	 * Limits sends to one player per flush, so a backlog of 1000 ready locations drains over 16
	 * flushes (15 full batches of 64 plus 40).
	 */
	private static final int MAXIMUM_SENDS_PER_PLAYER_PER_TICK = 64;
	/**
	 * DATA_CHANGED payloads wait this many flushes before they can be sent, so repeated edits to
	 * one location inside that window go out as a single payload.
	 */
	private static final int UPDATE_DELAY_TICKS = 20;
	/**
	 * Static, so a second call to register throws instead of attaching a second set of event
	 * hooks.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();

	private final DefaultDiscoveryService discoveries;
	/**
	 * Keeps insertion order per player; that order decides both the send order and the eviction
	 * order.
	 */
	private final Map<UUID, LinkedHashMap<LocationKey, PendingPayload>> pending = new HashMap<>();
	/**
	 * Set on server start and on every flush, cleared on stop; while it is null, events that are
	 * not player-scoped reach no queue.
	 */
	private volatile MinecraftServer server;
	/**
	 * Counts flushes and is not cleared by resetStats; ready ticks are measured against it.
	 */
	private long currentTick;
	private long sent;
	private long sentBytes;
	private long dropped;
	private long flushes;
	private long flushNanoseconds;
	private long maximumFlushNanoseconds;

	private DiscoveryNetworkBridge(DefaultDiscoveryService discoveries) {
		this.discoveries = discoveries;
	}

	public static DiscoveryNetworkBridge register(DefaultDiscoveryService discoveries) {
		if (!REGISTERED.compareAndSet(false, true)) {
			throw new IllegalStateException("WildTrack discovery networking was registered more than once");
		}

		DiscoveryNetworkBridge bridge = new DiscoveryNetworkBridge(discoveries);
		discoveries.listen(bridge::onDiscoveryEvent);
		discoveries.aliasListener(bridge::onAliasRemoved);
		ServerLifecycleEvents.SERVER_STARTED.register(server -> bridge.server = server);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> bridge.stop());
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> bridge.onJoin(handler.getPlayer()));
		ServerPlayConnectionEvents.DISCONNECT.register(
				(handler, server) -> bridge.onDisconnect(handler.getPlayer())
		);
		ServerTickEvents.END_SERVER_TICK.register(bridge::flush);
		return bridge;
	}

	/**
	 * pendingLocations is summed over every queue while the lock is held, so its cost grows with
	 * the total backlog.
	 */
	public synchronized Stats stats() {
		int pendingLocations = pending.values().stream()
				.mapToInt(Map::size)
				.sum();
		return new Stats(
				pending.size(),
				pendingLocations,
				sent,
				sentBytes,
				dropped,
				flushes,
				flushNanoseconds,
				maximumFlushNanoseconds
		);
	}

	/**
	 * Clears only the cumulative counters; pending queues and currentTick are left unchanged.
	 */
	public synchronized void resetStats() {
		sent = 0L;
		sentBytes = 0L;
		dropped = 0L;
		flushes = 0L;
		flushNanoseconds = 0L;
		maximumFlushNanoseconds = 0L;
	}

	/**
	 * Skips clients that cannot receive both payload types. The reset is sent at once, ahead of
	 * any queued upsert, and the snapshots are fetched before taking the lock and queued with no
	 * delay.
	 */
	private void onJoin(ServerPlayer player) {
		if (!ServerPlayNetworking.canSend(player, DiscoveryResetPayload.TYPE)
				|| !ServerPlayNetworking.canSend(player, DiscoveryLocationPayload.TYPE)) {
			return;
		}

		ServerPlayNetworking.send(player, DiscoveryResetPayload.INSTANCE);
		DiscoverySubject subject = DiscoverySubject.player(player.getUUID());
		List<LocationSnapshot> visible = discoveries.snapshots(subject);
		synchronized (this) {
			for (LocationSnapshot snapshot : visible) {
				enqueue(player.getUUID(), DiscoveryLocationPayload.upsert(snapshot), false);
			}
		}
	}

	/**
	 * Unsent payloads for this player are discarded; flush would also drop the queue once the
	 * player is offline.
	 */
	private synchronized void onDisconnect(ServerPlayer player) {
		pending.remove(player.getUUID());
	}

	/**
	 * Other event types are ignored; only DATA_CHANGED is delayed, so a first discovery goes out
	 * on the next flush.
	 */
	private synchronized void onDiscoveryEvent(DiscoveryEvent event) {
		if (event.type() != DiscoveryEventType.FIRST_DISCOVERED
				&& event.type() != DiscoveryEventType.DATA_CHANGED) {
			return;
		}

		DiscoveryLocationPayload payload = DiscoveryLocationPayload.upsert(event.location());
		enqueue(event.subject(), payload, event.type() == DiscoveryEventType.DATA_CHANGED);
	}

	private synchronized void onAliasRemoved(
			DiscoverySubject subject,
			ResourceKey<Level> dimension,
			LocationId alias
	) {
		// The removal uses the alias as its location key, so it replaces any pending upsert queued
		// under that same key.
		enqueue(subject, DiscoveryLocationPayload.remove(dimension, alias), false);
	}

	/**
	 * A player-scoped subject feeds one queue and is expected to carry a player UUID; any other
	 * scope is copied to every online player.
	 */
	private void enqueue(
			DiscoverySubject subject,
			DiscoveryLocationPayload payload,
			boolean delayUpdate
	) {
		if (subject.scope() == DiscoveryScope.PLAYER) {
			enqueue(subject.player().orElseThrow(), payload, delayUpdate);
			return;
		}

		MinecraftServer activeServer = server;
		if (activeServer == null) {
			return;
		}

		// Players who join later get the same state from the snapshots queued in onJoin.
		for (ServerPlayer player : List.copyOf(activeServer.getPlayerList().getPlayers())) {
			enqueue(player.getUUID(), payload, delayUpdate);
		}
	}

	private void enqueue(
			UUID player,
			DiscoveryLocationPayload payload,
			boolean delayUpdate
	) {
		LinkedHashMap<LocationKey, PendingPayload> playerQueue = pending.computeIfAbsent(
				player,
				ignored -> new LinkedHashMap<>()
		);
		// The key ignores whether the payload is an upsert or a removal, so either one replaces
		// the other for the same location.
		LocationKey key = new LocationKey(payload.dimension(), payload.locationId());
		PendingPayload previous = playerQueue.remove(key);
		// Example: at currentTick 100 a DATA_CHANGED payload gets ready tick 120, but if it
		// replaces an undelayed entry with ready tick 100 the minimum keeps 100, so later edits
		// never push a pending send further out.
		long readyTick = delayUpdate ? currentTick + UPDATE_DELAY_TICKS : currentTick;
		if (previous != null) {
			readyTick = Math.min(readyTick, previous.readyTick());
		}

		// Reinserting moves the location to the back of the queue while keeping the earlier ready tick.
		playerQueue.put(key, new PendingPayload(payload, readyTick));
		// The first key is the least recently queued location, because a reinsertion moves its key
		// to the back.
		while (playerQueue.size() > MAXIMUM_PENDING_PER_PLAYER) {
			playerQueue.remove(playerQueue.keySet().iterator().next());
			dropped++;
		}
	}

	/**
	 * Runs at the end of each server tick. Incrementing currentTick first means an undelayed
	 * payload queued at tick N (ready tick N) is sent in this flush, where currentTick is N+1.
	 */
	private synchronized void flush(MinecraftServer server) {
		long started = System.nanoTime();
		this.server = server;
		currentTick++;
		Iterator<Map.Entry<UUID, LinkedHashMap<LocationKey, PendingPayload>>> players =
				pending.entrySet().iterator();
		while (players.hasNext()) {
			Map.Entry<UUID, LinkedHashMap<LocationKey, PendingPayload>> entry = players.next();
			// Queues for players who are no longer online are discarded here.
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null) {
				players.remove();
				continue;
			}
			// The queue is kept while the client cannot receive location payloads, and it stays
			// bounded by the per-player cap.
			if (!ServerPlayNetworking.canSend(player, DiscoveryLocationPayload.TYPE)) {
				continue;
			}

			LinkedHashMap<LocationKey, PendingPayload> queue = entry.getValue();
			Iterator<Map.Entry<LocationKey, PendingPayload>> locations = queue.entrySet().iterator();
			int count = 0;
			// Entries that are not ready yet are skipped without counting toward the limit, so
			// they do not hold back ready entries behind them, although the loop may walk the
			// whole queue.
			while (count < MAXIMUM_SENDS_PER_PLAYER_PER_TICK && locations.hasNext()) {
				Map.Entry<LocationKey, PendingPayload> next = locations.next();
				if (next.getValue().readyTick() > currentTick) {
					continue;
				}

				DiscoveryLocationPayload payload = next.getValue().payload();
				locations.remove();
				ServerPlayNetworking.send(player, payload);
				sent++;
				// Adds the payload's own size estimate, not a measured wire size.
				sentBytes += payload.estimatedEncodedBytes();
				count++;
			}
			// Empty queues are removed so that the players figure in stats counts only players
			// with pending work.
			if (queue.isEmpty()) {
				players.remove();
			}
		}
		long elapsed = System.nanoTime() - started;
		flushes++;
		flushNanoseconds += elapsed;
		maximumFlushNanoseconds = Math.max(maximumFlushNanoseconds, elapsed);
	}

	/**
	 * The event hooks stay attached, so the same bridge resumes if a server starts again.
	 */
	private synchronized void stop() {
		server = null;
		pending.clear();
	}

	private record LocationKey(ResourceKey<Level> dimension, LocationId locationId) {
	}

	private record PendingPayload(DiscoveryLocationPayload payload, long readyTick) {
	}

	public record Stats(
			int players,
			int pendingLocations,
			long sentLocations,
			long sentBytes,
			long droppedLocations,
			long flushes,
			long flushNanoseconds,
			long maximumFlushNanoseconds
	) {
		/**
		 * Returns zero when there have been no flushes; otherwise, for example, 3 flushes
		 * totalling 6,000,000 ns give 2.0 ms.
		 */
		public double averageFlushMillis() {
			return flushes == 0 ? 0.0D : flushNanoseconds / (double) flushes / 1_000_000.0D;
		}

		public double maximumFlushMillis() {
			return maximumFlushNanoseconds / 1_000_000.0D;
		}
	}
}
