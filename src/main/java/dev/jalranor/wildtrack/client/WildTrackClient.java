/*
 * Client entry point that publishes itself in Fabric's object share so other code can reach
 * discoveries(), then feeds the discovery store from a disconnect event and two server payload
 * receivers. The store starts empty, is cleared on disconnect or a reset payload, and location
 * payloads either remove one entry or upsert a snapshot.
 */
package dev.jalranor.wildtrack.client;

import dev.jalranor.wildtrack.api.WildTrackClientApi;
import dev.jalranor.wildtrack.api.discovery.ClientDiscoveryService;
import dev.jalranor.wildtrack.internal.network.DiscoveryLocationPayload;
import dev.jalranor.wildtrack.internal.network.DiscoveryResetPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ObjectShare;

public final class WildTrackClient implements ClientModInitializer, WildTrackClientApi {
	private final DefaultClientDiscoveryService discoveries = new DefaultClientDiscoveryService();

	@Override
	public void onInitializeClient() {
		ObjectShare objectShare = FabricLoader.getInstance().getObjectShare();
		// A second initialization throws instead of replacing the shared instance.
		if (objectShare.get(WildTrackClientApi.OBJECT_SHARE_KEY) != null) {
			throw new IllegalStateException("WildTrack client API was initialized more than once");
		}
		objectShare.put(WildTrackClientApi.OBJECT_SHARE_KEY, this);
		// Clearing on disconnect keeps one server's locations from appearing while connected to
		// the next.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> discoveries.reset());
		ClientPlayNetworking.registerGlobalReceiver(DiscoveryResetPayload.TYPE, (payload, context) -> discoveries.reset());
		ClientPlayNetworking.registerGlobalReceiver(DiscoveryLocationPayload.TYPE, (payload, context) -> {
			// REMOVE needs only dimension and id; any other operation requires a snapshot, and
			// orElseThrow throws NoSuchElementException if the payload carries none.
			if (payload.operation() == DiscoveryLocationPayload.Operation.REMOVE) {
				discoveries.remove(payload.dimension(), payload.locationId());
			} else {
				discoveries.upsert(payload.snapshot().orElseThrow());
			}
		});
	}

	@Override
	public ClientDiscoveryService discoveries() {
		return discoveries;
	}
}
