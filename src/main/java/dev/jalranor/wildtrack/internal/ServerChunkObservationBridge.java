/*
 * Connects Fabric server chunk, lifecycle, tick and disconnect events to DefaultWildTrackApi
 * through one bridge that register creates once and publishes in a static field. Chunk load and
 * unload events keep an identity set of loaded chunks, and the api hears each transition once.
 * Block changes reported through markDirty update counters, a bounded log of subterranean
 * mutations and a refresh queue. At the end of every server tick a bounded number of ready chunks
 * are handed to api.onChunkChanged before api.onEndServerTick. Shared state is guarded by the
 * bridge's monitor, but the api callbacks in the tick handler run outside it.
 */
package dev.jalranor.wildtrack.internal;

import dev.jalranor.wildtrack.internal.observation.BlockChangeImpact;
import dev.jalranor.wildtrack.internal.observation.ChunkRefreshQueue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkObservationBridge {
	/**
	 * Ready refreshes beyond this cap stay queued for later ticks.
	 */
	private static final int MAXIMUM_DIRTY_REFRESHES_PER_TICK = 8;
	/**
	 * When the log grows past this size the oldest traces are dropped first.
	 */
	private static final int MAXIMUM_RETAINED_MUTATIONS = 256;
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();
	/**
	 * Volatile so the static entry points see the bridge published by register; before register
	 * they fall back to empty results.
	 */
	private static volatile ServerChunkObservationBridge active;

	private final DefaultWildTrackApi api;
	/**
	 * Identity-based membership: a chunk counts as loaded by reference, not by equals.
	 */
	private final Set<LevelChunk> loaded = Collections.newSetFromMap(new IdentityHashMap<>());
	private final ChunkRefreshQueue<LevelChunk> refreshes = new ChunkRefreshQueue<>(2L, 20L);
	private final ArrayDeque<MutationTrace> recentSubterraneanChanges = new ArrayDeque<>();
	private long observedBlockChanges;
	private long ignoredBlockChanges;
	private long affectingBlockChanges;
	private long scheduledRefreshes;
	/**
	 * Counts end-of-tick events and serves as the clock passed to the refresh queue.
	 */
	private long serverTick;

	private ServerChunkObservationBridge(DefaultWildTrackApi api) {
		this.api = api;
	}

	public static void register(DefaultWildTrackApi api) {
		Objects.requireNonNull(api, "api");
		// compareAndSet makes a second call throw even when two threads race to register.
		if (!REGISTERED.compareAndSet(false, true)) {
			throw new IllegalStateException("WildTrack server chunk bridge was registered more than once");
		}
		ServerChunkObservationBridge bridge = new ServerChunkObservationBridge(api);
		// Published before the event handlers are registered, so markDirty can reach it as soon as
		// chunks start loading.
		active = bridge;
		ServerChunkEvents.CHUNK_LOAD.register(bridge::onChunkLoaded);
		ServerChunkEvents.CHUNK_UNLOAD.register(bridge::onChunkUnloaded);
		ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.register(bridge::onFullChunkStatusChange);
		ServerLifecycleEvents.SERVER_STARTING.register(api::onServerStarting);
		ServerLifecycleEvents.SERVER_STOPPING.register(api::onServerStopping);
		ServerTickEvents.END_SERVER_TICK.register(bridge::onEndServerTick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> api.onPlayerDisconnected(handler.getPlayer().getUUID()));
	}

	public static void markDirty(
			ServerLevel level,
			LevelChunk chunk,
			BlockPos position,
			BlockState previous,
			BlockState current,
			BlockChangeImpact impact) {
		// Reads the volatile field once so the null check and the call use the same bridge.
		ServerChunkObservationBridge bridge = active;
		if (bridge != null) {
			bridge.enqueueDirty(level, chunk, position, previous, current, impact);
		}
	}

	public static MutationStats mutationStats() {
		ServerChunkObservationBridge bridge = active;
		return bridge == null ? new MutationStats(0, 0, 0, 0) : bridge.currentMutationStats();
	}

	public static List<MutationTrace> recentSubterraneanChanges(ResourceKey<Level> dimension, ChunkPos chunk, int maximumResults) {
		// The argument is checked even when no bridge is active.
		if (maximumResults < 1) {
			throw new IllegalArgumentException("Maximum mutation result count must be positive");
		}
		ServerChunkObservationBridge bridge = active;
		return bridge == null ? List.of() : bridge.recentChanges(dimension, chunk, maximumResults);
	}

	private synchronized void onChunkLoaded(ServerLevel level, LevelChunk chunk, boolean generated) {
		// Both this event and the full-status change can add the same chunk; the set's add result
		// keeps api.onChunkLoaded to one call per load.
		if (loaded.add(chunk)) {
			api.onChunkLoaded(level, chunk);
		}
	}

	private synchronized void onChunkUnloaded(ServerLevel level, LevelChunk chunk) {
		if (loaded.remove(chunk)) {
			// Any pending refresh is dropped before the api is told the chunk is gone.
			refreshes.forget(chunk);
			api.onChunkUnloaded(level, chunk);
		}
	}

	private synchronized void onFullChunkStatusChange(ServerLevel level, LevelChunk chunk, FullChunkStatus oldStatus, FullChunkStatus newStatus) {
		// Only crossing the INACCESSIBLE boundary matters; for example FULL to BLOCK_TICKING is
		// accessible on both sides and does nothing.
		boolean wasAccessible = oldStatus != FullChunkStatus.INACCESSIBLE;
		boolean isAccessible = newStatus != FullChunkStatus.INACCESSIBLE;
		if (!wasAccessible && isAccessible && loaded.add(chunk)) {
			api.onChunkLoaded(level, chunk);
		} else if (wasAccessible && !isAccessible && loaded.remove(chunk)) {
			refreshes.forget(chunk);
			api.onChunkUnloaded(level, chunk);
		}
	}

	private synchronized void enqueueDirty(
			ServerLevel level, LevelChunk chunk, BlockPos position, BlockState previous,
			BlockState current, BlockChangeImpact impact) {
		// Every reported change is counted, so observed always equals ignored plus affecting.
		++observedBlockChanges;
		if (!impact.affectsSnapshots()) {
			++ignoredBlockChanges;
			return;
		}
		++affectingBlockChanges;
		if (impact.affectsSubterraneanVolume()) {
			// The trace's sequence is the observed count at this moment, so sequences rise but
			// skip changes that were not recorded.
			recentSubterraneanChanges.addLast(new MutationTrace(
					observedBlockChanges, level.dimension(), chunk.getPos(), position.immutable(),
					BuiltInRegistries.BLOCK.getKey(previous.getBlock()).toString(),
					BuiltInRegistries.BLOCK.getKey(current.getBlock()).toString()));
			while (recentSubterraneanChanges.size() > MAXIMUM_RETAINED_MUTATIONS) {
				recentSubterraneanChanges.removeFirst();
			}
		}
		// Traces are kept even for chunks not in the loaded set, but a refresh is queued only for
		// loaded ones.
		if (!loaded.contains(chunk)) {
			return;
		}
		// scheduledRefreshes rises only when the queue reports the enqueue as accepted.
		if (refreshes.enqueue(chunk, impact.affectsSubterraneanVolume(), serverTick)) {
			++scheduledRefreshes;
		}
	}

	private void onEndServerTick(MinecraftServer server) {
		// The tick advances before polling, so entries due on this tick can be returned in this
		// pass.
		++serverTick;
		// Example: 20 ready chunks are drained over three ticks as 8, 8 and 4.
		for (int processed = 0; processed < MAXIMUM_DIRTY_REFRESHES_PER_TICK; ++processed) {
			DirtyChunk next = pollDirty();
			if (next == null) {
				break;
			}
			// Runs without holding the bridge's monitor, because only pollDirty synchronizes.
			api.onChunkChanged(next.level(), next.chunk(), next.affectsSubterraneanVolume());
		}
		api.onEndServerTick(server);
	}

	private synchronized DirtyChunk pollDirty() {
		// The poll takes loaded::contains as its check; a polled entry whose level is not a
		// ServerLevel gives null, which ends this tick's loop.
		return refreshes.poll(serverTick, loaded::contains)
				.filter(ready -> ready.key().getLevel() instanceof ServerLevel)
				.map(ready -> new DirtyChunk((ServerLevel) ready.key().getLevel(), ready.key(), ready.affectsSubterranean()))
				.orElse(null);
	}

	private synchronized MutationStats currentMutationStats() {
		// All four counters are read under one lock, so they are consistent with each other.
		return new MutationStats(observedBlockChanges, ignoredBlockChanges, affectingBlockChanges, scheduledRefreshes);
	}

	private synchronized List<MutationTrace> recentChanges(ResourceKey<Level> dimension, ChunkPos chunk, int maximumResults) {
		ArrayList<MutationTrace> matches = new ArrayList<>(maximumResults);
		// Walks newest first and stops once maximumResults matches are found, so results run from
		// most to least recent.
		var iterator = recentSubterraneanChanges.descendingIterator();
		while (iterator.hasNext() && matches.size() < maximumResults) {
			MutationTrace change = iterator.next();
			if (change.dimension().equals(dimension) && change.chunk().equals(chunk)) {
				matches.add(change);
			}
		}
		return List.copyOf(matches);
	}

	public record MutationStats(long observedBlockChanges, long ignoredBlockChanges, long affectingBlockChanges, long scheduledRefreshes) {
	}

	/**
	 * sequence is the observed-change count when recorded; the block fields are registry keys
	 * rendered as strings.
	 */
	public record MutationTrace(
			long sequence,
			ResourceKey<Level> dimension,
			ChunkPos chunk,
			BlockPos position,
			String previousBlock,
			String currentBlock) {
	}

	/**
	 * Carries one polled refresh out of the synchronized pollDirty to the unsynchronized tick
	 * loop.
	 */
	private record DirtyChunk(ServerLevel level, LevelChunk chunk, boolean affectsSubterraneanVolume) {
	}
}
