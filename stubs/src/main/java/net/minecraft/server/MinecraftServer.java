// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** A server on a world folder; its thread is the one that made it. Start, tick and stop fire the lifecycle events. */
public class MinecraftServer {
    private final Path worldFolder;
    private final Thread serverThread = Thread.currentThread();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final PlayerList playerList = new PlayerList(this);

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id());
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public void start() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /**
     * Only END_SERVER_TICK fires here, while the game also fires START_SERVER_TICK and ticks its
     * levels.
     */
    public void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        // Players leave, firing DISCONNECT, before SERVER_STOPPING in this stub, while Fabric
        // fires SERVER_STOPPING as the game's stop begins.
        List.copyOf(playerList.getPlayers()).forEach(playerList::remove);
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }
}
