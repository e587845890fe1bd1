/*
 * Client-side counterpart of WildTrackApi that exposes client discovery data. It is resolved from
 * the Fabric object share under its own key, separate from the server API key, and throws if
 * nothing of this type is stored there.
 */
package dev.jalranor.wildtrack.api;

import dev.jalranor.wildtrack.api.discovery.ClientDiscoveryService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public interface WildTrackClientApi {
    String OBJECT_SHARE_KEY = "wildtrack:client_api";

    static WildTrackClientApi get() {
        var api = FabricLoader.getInstance().getObjectShare().get(OBJECT_SHARE_KEY);
        if (api instanceof WildTrackClientApi clientApi) return clientApi;
        throw new IllegalStateException("WildTrack client API is not initialized. Access it after client mod initialization.");
    }

    ClientDiscoveryService discoveries();
}
