// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer {
    private final UUID uuid;
    private volatile ServerLevel level;
    private volatile Vec3 position;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(UUID uuid, ServerLevel level, Vec3 position) {
        this.uuid = uuid;
        this.level = level;
        this.position = position;
    }

    public UUID getUUID() {
        return uuid;
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
    }

    /**
     * Only the fields change in this stub, while the game with Fabric API fires a world-change
     * event when the level differs.
     */
    public void teleportTo(ServerLevel level, Vec3 position) {
        this.level = level;
        this.position = position;
    }

    public boolean connected() {
        return connection != null;
    }
}
