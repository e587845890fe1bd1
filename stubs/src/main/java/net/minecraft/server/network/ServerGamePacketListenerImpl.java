// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
