package dev.jalranor.wildtrack.internal.worldgen;

import dev.jalranor.wildtrack.WildTrack;
import dev.jalranor.wildtrack.internal.DefaultWildTrackApi;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class WorldgenObservationBridge {
    private static final AtomicReference<DefaultWildTrackApi> API = new AtomicReference<>();

    private WorldgenObservationBridge() {
    }

    public static void register(DefaultWildTrackApi api) {
        // Only one API may be registered. A second call throws instead of replacing it.
        if (!API.compareAndSet(null, Objects.requireNonNull(api, "api"))) {
            throw new IllegalStateException("WildTrack worldgen bridge was registered more than once");
        }
        // Resets on each server start, so contexts from a previous server in the same process are
        // not served.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> api.resetAutomaticWorldgenSession());
    }

    public static void featuresStarting(ServerLevel level, ChunkAccess center) {
        DefaultWildTrackApi api = API.get();
        // Before registration, chunk generation proceeds without a context.
        if (api == null) {
            return;
        }

        try {
            api.prepareAutomaticWorldgenContext(level.dimension(),
                    center.getPos(),
                    List.of(center)
            );
        } catch (RuntimeException exception) {
            // Drops any context already stored for this chunk, so a stale one is not served after
            // the failure.
            api.releaseAutomaticWorldgenContext(level.dimension(), center.getPos());

            // Logged rather than rethrown, so a capture failure does not abort chunk generation.
            WildTrack.LOGGER.warn(
                    "Failed to prepare WildTrack worldgen context for chunk {},{}",
                    center.getPos().x(),
                    center.getPos().z(),
                    exception
            );
        }
    }

    public static void featuresComplete(ServerLevel level, ChunkAccess chunk) {
        DefaultWildTrackApi api = API.get();
        if (api != null) {
            // Frees the context once features for the chunk are done.
            api.releaseAutomaticWorldgenContext(level.dimension(), chunk.getPos());
        }
    }
}
