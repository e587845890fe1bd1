/*
 * Bootstraps the mod when Fabric initializes it. It registers the two discovery payload types and
 * publishes one DefaultWildTrackApi in the loader's object share under
 * WildTrackApi.OBJECT_SHARE_KEY. It then wires that same instance into world-generation
 * observation, server-chunk observation and discovery networking.
 */
package dev.jalranor.wildtrack;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.internal.DefaultWildTrackApi;
import dev.jalranor.wildtrack.internal.ServerChunkObservationBridge;
import dev.jalranor.wildtrack.internal.network.DiscoveryLocationPayload;
import dev.jalranor.wildtrack.internal.network.DiscoveryResetPayload;
import dev.jalranor.wildtrack.internal.worldgen.WorldgenObservationBridge;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ObjectShare;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WildTrack implements ModInitializer {

	/**
	 * Public mod identifier.
	 */
	public static final String MOD_ID = "wildtrack";

	/**
	 * Shared logger instance.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		DiscoveryResetPayload.registerType();
		DiscoveryLocationPayload.registerType();
		ObjectShare shared = FabricLoader.getInstance().getObjectShare();
		// Any value already stored under the key, from an earlier run or any other source, aborts
		// startup instead of being replaced.
		if (shared.get(WildTrackApi.OBJECT_SHARE_KEY) != null) {
			throw new IllegalStateException("WildTrack API was initialized more than once");
		}
		var api = new DefaultWildTrackApi();
		// The API is published before the bridges and networking are wired, so WildTrackApi.get
		// already resolves to this instance while they register.
		shared.put(WildTrackApi.OBJECT_SHARE_KEY, api);
		WorldgenObservationBridge.register(api);
		ServerChunkObservationBridge.register(api);
		api.registerDiscoveryNetworking();
		LOGGER.info("Initialized WildTrack API foundation");
	}
}
