/*
 * Carries server-to-client play packets that either insert or replace a full location snapshot, or
 * remove a location by dimension and id. The compact constructor allows a snapshot only for
 * upserts and applies the same tag and fragment caps that the decoder enforces, so any payload
 * that can be built can also be read back. The wire layout is an operation byte, the dimension and
 * the location id, then for upserts only the type, provider, anchor, optional center, geometry and
 * sorted tags. Metadata is never sent, and decoded snapshots get an empty map.
 * estimatedEncodedBytes follows the same layout field by field.
 */
package dev.jalranor.wildtrack.internal.network;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.provider.ProviderId;
import dev.jalranor.wildtrack.api.spatial.BoxGeometry;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.api.spatial.FragmentedGeometry;
import dev.jalranor.wildtrack.api.spatial.GeometryKind;
import dev.jalranor.wildtrack.api.spatial.RadiusGeometry;
import dev.jalranor.wildtrack.api.spatial.SpatialGeometry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Synchronizes complete or explicitly removed discovery locations.
public record DiscoveryLocationPayload(
		Operation operation,
		ResourceKey<Level> dimension,
		LocationId locationId,
		Optional<LocationSnapshot> snapshot
) implements CustomPacketPayload {
	/**
	 * The namespaced id that identifies this payload on the wire; both sides must agree on it.
	 */
	public static final Type<DiscoveryLocationPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("wildtrack", "discovery_location"));
	/**
	 * Delegates to the instance write method and the static read method, which must consume fields
	 * in exactly the order they are written.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DiscoveryLocationPayload> CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			buffer -> read(buffer)
	);

	/**
	 * Shared by validateSnapshot and the decoder, so construction and decoding reject the same
	 * counts.
	 */
	private static final int MAXIMUM_TAGS = 256;
	private static final int MAXIMUM_FRAGMENTS = 8192;
	/**
	 * The high bit of the geometry kind byte, so kind ordinals must stay below 128 to leave it
	 * free.
	 */
	private static final int EXPLICIT_ENVELOPE_FLAG = 0x80;

	public DiscoveryLocationPayload {
		Objects.requireNonNull(operation, "operation");
		Objects.requireNonNull(dimension, "dimension");
		Objects.requireNonNull(locationId, "locationId");
		snapshot = Objects.requireNonNull(snapshot, "snapshot");

		// True on both sides means an upsert with a snapshot or a removal without one; any other
		// combination throws.
		if ((operation == Operation.UPSERT) != snapshot.isPresent()) {
			throw new IllegalArgumentException(
					"Discovery upserts require a snapshot and removals cannot contain one"
			);
		}
		snapshot.ifPresent(DiscoveryLocationPayload::validateSnapshot);
	}

	/**
	 * The dimension and id are taken from the snapshot itself, so the header can never disagree
	 * with the body.
	 */
	public static DiscoveryLocationPayload upsert(LocationSnapshot snapshot) {
		return new DiscoveryLocationPayload(
				Operation.UPSERT,
				snapshot.dimension(),
				snapshot.id(),
				Optional.of(snapshot)
		);
	}

	public static DiscoveryLocationPayload remove(ResourceKey<Level> dimension, LocationId locationId) {
		return new DiscoveryLocationPayload(Operation.REMOVE, dimension, locationId, Optional.empty());
	}

	/**
	 * Registers the codec for the clientbound play phase only, so the payload is set up for
	 * server-to-client sending.
	 */
	public static void registerType() {
		PayloadTypeRegistry.clientboundPlay().register(TYPE, CODEC);
	}

	public int estimatedEncodedBytes() {
		// Mirrors write: one operation byte plus two identifiers, each counted as its UTF-8 length
		// plus five bytes for the largest VarInt length prefix. For example, "minecraft:overworld"
		// is 19 bytes, so it counts as 24.
		int bytes = 1 + identifierBytes(this.dimension.identifier()) + identifierBytes(this.locationId.value());
		if (this.snapshot.isEmpty()) {
			return bytes;
		}

		LocationSnapshot location = this.snapshot.orElseThrow();
		bytes += identifierBytes(location.type().value()) + identifierBytes(location.provider().value());
		// The center presence boolean, the anchor packed into a long, and a second long only when
		// a center exists.
		bytes += 1 + Long.BYTES + (location.center().isPresent() ? Long.BYTES : 0);
		// Kind byte, completeness byte and the confidence double.
		bytes += 2 + Long.BYTES;
		if (location.geometry() instanceof RadiusGeometry) {
			// Center x, y and z, radius, minimum Y and maximum Y are six doubles, and the metric
			// takes one byte.
			bytes += 1 + 6 * Double.BYTES;
		} else {
			// Five bytes for the VarInt fragment count, plus six doubles per box.
			bytes += 5 + location.geometry().knownFragments().size() * 6 * Double.BYTES;
			if (hasExplicitEnvelope(location.geometry())) {
				bytes += 6 * Double.BYTES;
			}
		}
		// VarInt prefix for the tag count.
		bytes += 5;
		for (Identifier tag : location.tags()) {
			bytes += identifierBytes(tag);
		}
		return bytes;
	}

	private static int identifierBytes(Identifier identifier) {
		int length = identifier.toString().getBytes(StandardCharsets.UTF_8).length;
		return 5 + length;
	}

	@Override
	public Type<DiscoveryLocationPayload> type() {
		return TYPE;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		// The enum ordinal is the wire value, so reordering Operation changes the protocol.
		buffer.writeByte(this.operation.ordinal());
		buffer.writeIdentifier(this.dimension.identifier());
		buffer.writeIdentifier(this.locationId.value());
		if (this.operation == Operation.UPSERT) {
			writeSnapshot(buffer, this.snapshot.orElseThrow());
		}
	}

	private static DiscoveryLocationPayload read(RegistryFriendlyByteBuf buffer) {
		int operationOrdinal = buffer.readUnsignedByte();
		if (operationOrdinal >= Operation.values().length) {
			throw new IllegalArgumentException("Unknown discovery synchronization operation: " + operationOrdinal);
		}
		Operation operation = Operation.values()[operationOrdinal];
		// Only the dimension's identifier travels; the key is rebuilt against the dimension
		// registry.
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buffer.readIdentifier());
		LocationId locationId = new LocationId(buffer.readIdentifier());
		if (operation == Operation.REMOVE) {
			return remove(dimension, locationId);
		}

		LocationSnapshot snapshot = readSnapshot(buffer, dimension, locationId);
		// readSnapshot already used the decoded dimension and id, so upsert reproduces the same
		// header.
		return upsert(snapshot);
	}

	private static void writeSnapshot(RegistryFriendlyByteBuf buffer, LocationSnapshot snapshot) {
		buffer.writeIdentifier(snapshot.type().value());
		buffer.writeIdentifier(snapshot.provider().value());
		buffer.writeBlockPos(snapshot.anchor());
		buffer.writeBoolean(snapshot.center().isPresent());
		snapshot.center().ifPresent(buffer::writeBlockPos);
		writeGeometry(buffer, snapshot.geometry());

		// Sorting makes the same tag set always encode to the same bytes, whatever order the set
		// iterates in.
		List<Identifier> tags = snapshot.tags().stream().sorted().toList();
		buffer.writeVarInt(tags.size());
		tags.forEach(buffer::writeIdentifier);
	}

	private static LocationSnapshot readSnapshot(
			RegistryFriendlyByteBuf buffer,
			ResourceKey<Level> dimension,
			LocationId locationId
	) {
		LocationTypeId type = new LocationTypeId(buffer.readIdentifier());
		ProviderId provider = new ProviderId(buffer.readIdentifier());
		BlockPos anchor = buffer.readBlockPos();
		Optional<BlockPos> center = buffer.readBoolean() ? Optional.of(buffer.readBlockPos()) : Optional.empty();
		SpatialGeometry geometry = readGeometry(buffer);

		int tagCount = readBoundedCount(buffer, MAXIMUM_TAGS, "location tags");
		// The LinkedHashSet keeps the sorted order in which tags arrive, and repeated identifiers
		// collapse into one entry.
		Set<Identifier> tags = new LinkedHashSet<>();
		for (int index = 0; index < tagCount; index++) {
			tags.add(buffer.readIdentifier());
		}
		return new LocationSnapshot(
				locationId,
				type,
				provider,
				dimension,
				anchor,
				center,
				geometry,
				tags,
				MetadataMap.empty()
		);
	}

	private static void writeGeometry(RegistryFriendlyByteBuf buffer, SpatialGeometry geometry) {
		boolean explicitEnvelope = hasExplicitEnvelope(geometry);
		// Packs the kind and the envelope flag into one byte. For example, kind ordinal 2 with an
		// explicit envelope is written as 0x82.
		buffer.writeByte(geometry.kind().ordinal() | (explicitEnvelope ? EXPLICIT_ENVELOPE_FLAG : 0));
		buffer.writeByte(geometry.completeness().ordinal());
		buffer.writeDouble(geometry.confidence().value());
		// Radius geometry writes only its vertical bounds, because the decoder rebuilds the shape
		// from its center, radius and metric.
		if (geometry instanceof RadiusGeometry radius) {
			buffer.writeDouble(radius.center().x);
			buffer.writeDouble(radius.center().y);
			buffer.writeDouble(radius.center().z);
			buffer.writeDouble(radius.radius());
			buffer.writeByte(radius.metric().ordinal());
			buffer.writeDouble(radius.envelope().minY);
			buffer.writeDouble(radius.envelope().maxY);
			return;
		}

		List<AABB> fragments = geometry.knownFragments();
		buffer.writeVarInt(fragments.size());
		fragments.forEach(fragment -> writeBox(buffer, fragment));
		// The envelope box follows the fragments, which is the order readGeometry expects.
		if (explicitEnvelope) {
			writeBox(buffer, geometry.envelope());
		}
	}

	/**
	 * Only fragmented geometry can have an envelope other than the union of its fragments. Folding
	 * each fragment into the first gives that union, and the envelope is sent only when it
	 * differs.
	 */
	private static boolean hasExplicitEnvelope(SpatialGeometry geometry) {
		if (!(geometry instanceof FragmentedGeometry)) {
			return false;
		}
		AABB union = geometry.knownFragments().getFirst();
		for (AABB fragment : geometry.knownFragments()) {
			union = union.minmax(fragment);
		}
		return !union.equals(geometry.envelope());
	}

	private static SpatialGeometry readGeometry(RegistryFriendlyByteBuf buffer) {
		int encodedKind = buffer.readUnsignedByte();
		boolean explicitEnvelope = (encodedKind & EXPLICIT_ENVELOPE_FLAG) != 0;
		// Clears the flag bit before the range check, so a flagged kind is still looked up by its
		// real ordinal.
		int kindOrdinal = encodedKind & ~EXPLICIT_ENVELOPE_FLAG;
		if (kindOrdinal >= GeometryKind.values().length) {
			throw new IllegalArgumentException("Unknown synchronized geometry kind: " + encodedKind);
		}

		GeometryKind kind = GeometryKind.values()[kindOrdinal];
		// The writer never sets the flag for these kinds, so a flagged radius or box is treated as
		// malformed input.
		if (explicitEnvelope && (kind == GeometryKind.RADIUS || kind == GeometryKind.BOUNDING_BOX)) {
			throw new IllegalArgumentException("Only fragmented geometry can carry an explicit envelope");
		}
		Completeness completeness = readEnum(buffer, Completeness.values(), "geometry completeness");
		Confidence confidence = new Confidence(buffer.readDouble());
		if (kind == GeometryKind.RADIUS) {
			Vec3 center = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			double radius = buffer.readDouble();
			DistanceMetric metric = readEnum(buffer, DistanceMetric.values(), "distance metric");
			double minimumY = buffer.readDouble();
			double maximumY = buffer.readDouble();
			// A 3D Euclidean metric builds a sphere and ignores the Y bounds it has read. Every
			// other metric builds a horizontal radius bounded by minimumY and maximumY.
			return metric == DistanceMetric.EUCLIDEAN_3D
					? RadiusGeometry.sphere(center, radius, completeness, confidence)
					: RadiusGeometry.horizontal(center, radius, minimumY, maximumY, completeness, confidence);
		}

		// The count is checked before it sizes the list, so a huge declared count fails instead of
		// allocating.
		int fragmentCount = readBoundedCount(buffer, MAXIMUM_FRAGMENTS, "geometry fragments");
		if (fragmentCount < 1) {
			throw new IllegalArgumentException("Synchronized geometry requires at least one fragment");
		}
		List<AABB> fragments = new ArrayList<>(fragmentCount);
		for (int index = 0; index < fragmentCount; index++) {
			fragments.add(readBox(buffer));
		}
		if (kind == GeometryKind.BOUNDING_BOX) {
			if (fragmentCount != 1) {
				throw new IllegalArgumentException("Bounding-box geometry requires exactly one fragment");
			}
			return new BoxGeometry(fragments.getFirst(), completeness, confidence);
		}
		// When the flag is clear, null is passed, because the writer left the envelope out only
		// when it equalled the fragment union.
		return new FragmentedGeometry(
				kind,
				fragments,
				completeness,
				confidence,
				explicitEnvelope ? readBox(buffer) : null
		);
	}

	private static void writeBox(RegistryFriendlyByteBuf buffer, AABB box) {
		buffer.writeDouble(box.minX);
		buffer.writeDouble(box.minY);
		buffer.writeDouble(box.minZ);
		buffer.writeDouble(box.maxX);
		buffer.writeDouble(box.maxY);
		buffer.writeDouble(box.maxZ);
	}

	private static AABB readBox(RegistryFriendlyByteBuf buffer) {
		return new AABB(
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble()
		);
	}

	/**
	 * A VarInt can decode as negative, so the lower bound needs checking as well as the cap.
	 */
	private static int readBoundedCount(RegistryFriendlyByteBuf buffer, int maximum, String name) {
		int count = buffer.readVarInt();
		if (count < 0 || count > maximum) {
			throw new IllegalArgumentException("Invalid synchronized " + name + " count: " + count);
		}
		return count;
	}

	/**
	 * An unsigned byte cannot be negative, so only the upper bound is checked.
	 */
	private static <T> T readEnum(RegistryFriendlyByteBuf buffer, T[] values, String name) {
		int ordinal = buffer.readUnsignedByte();
		if (ordinal >= values.length) {
			throw new IllegalArgumentException("Unknown synchronized " + name + ": " + ordinal);
		}
		return values[ordinal];
	}

	/**
	 * Runs for every upsert, whether built locally or decoded. It applies to whatever
	 * knownFragments returns for any geometry kind, and it also ensures hasExplicitEnvelope has a
	 * first fragment to start from.
	 */
	private static void validateSnapshot(LocationSnapshot snapshot) {
		if (snapshot.tags().size() > MAXIMUM_TAGS) {
			throw new IllegalArgumentException("Synchronized location has too many tags");
		}
		int fragmentCount = snapshot.geometry().knownFragments().size();
		if (fragmentCount < 1 || fragmentCount > MAXIMUM_FRAGMENTS) {
			throw new IllegalArgumentException("Synchronized location has an invalid fragment count");
		}
	}

	public enum Operation {
		UPSERT,
		REMOVE
	}
}
