// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Server starting, started, stopping and stopped events, whose invokers pass the server to every
 * registered listener in registration order.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(all -> server -> all.forEach(l -> l.onServerStarting(server)));
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(all -> server -> all.forEach(l -> l.onServerStarted(server)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(all -> server -> all.forEach(l -> l.onServerStopping(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(all -> server -> all.forEach(l -> l.onServerStopped(server)));

    private ServerLifecycleEvents() {}

    public interface ServerStarting { void onServerStarting(MinecraftServer server); }
    public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    public interface ServerStopping { void onServerStopping(MinecraftServer server); }
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
