// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends through the registered codec to the connected client's receivers, as a connection would. */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connected() && ClientPlayNetworking.hasReceiver(type);
    }

    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        var entry = PayloadTypeRegistry.clientboundPlay().get(payload.type().id());
        if (entry == null) {
            throw new IllegalArgumentException("Unregistered payload type: " + payload.type().id());
        }
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        CustomPacketPayload received = codec.decode(buffer);
        if (buffer.readableBytes() != 0) {
            throw new IllegalStateException("Payload left " + buffer.readableBytes() + " bytes unread: " + payload.type().id());
        }
        ClientPlayNetworking.deliver(received);
    }
}
