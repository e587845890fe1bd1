/*
 * Defines a clientbound play payload with no body: its type id alone tells the receiver to reset
 * discovery state. The codec writes zero bytes, and reading always returns the shared INSTANCE.
 */
package dev.jalranor.wildtrack.internal.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Empty marker payload telling the client to reset its discovery state.
public record DiscoveryResetPayload() implements CustomPacketPayload {
	/**
	 * Records with no components are all equal, so one shared instance serves every send and
	 * receive.
	 */
	public static final DiscoveryResetPayload INSTANCE = new DiscoveryResetPayload();
	public static final Type<DiscoveryResetPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("wildtrack", "discovery_reset")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, DiscoveryResetPayload> CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			buffer -> read(buffer)
	);

	/**
	 * Registered only for the clientbound play phase, the same as the location payload.
	 */
	public static void registerType() {
		PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
	}

	@Override
	public Type<DiscoveryResetPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// The type carries the complete meaning of this marker.
	}

	/**
	 * Consumes no bytes, matching write, so any following data in the buffer is left unread.
	 */
	private static DiscoveryResetPayload read(RegistryFriendlyByteBuf buffer) {
		return INSTANCE;
	}
}
