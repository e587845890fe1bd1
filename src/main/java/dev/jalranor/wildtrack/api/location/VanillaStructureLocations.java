/*
 * Defines identifiers for structure locations and their pieces, along with metadata keys for a
 * structure's id, its start chunk, a piece's index and count, and its start bounds. Most keys use
 * plain string or integer codecs. The start-bounds key uses a custom codec that stores a box as a
 * list of six doubles.
 */
package dev.jalranor.wildtrack.api.location;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.jalranor.wildtrack.api.metadata.MetadataKey;
import dev.jalranor.wildtrack.api.provider.ProviderId;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;

public final class VanillaStructureLocations {
    public static final ProviderId PROVIDER = new ProviderId(id("vanilla_structures"));
    public static final LocationTypeId STRUCTURE = new LocationTypeId(id("structure"));
    public static final LocationTypeId PIECE = new LocationTypeId(id("structure_piece"));
    public static final Identifier STRUCTURE_TAG = id("structure");
    public static final Identifier PIECE_TAG = id("structure_piece");
    public static final MetadataKey<String> STRUCTURE_ID =
            new MetadataKey<>(id("structure_id"), Codec.STRING);
    public static final MetadataKey<String> PIECE_TYPE =
            new MetadataKey<>(id("structure_piece_type"), Codec.STRING);
    /**
     * The start chunk is stored as two separate integer keys, one per axis.
     */
    public static final MetadataKey<Integer> START_CHUNK_X =
            new MetadataKey<>(id("structure_start_chunk_x"), Codec.INT);
    public static final MetadataKey<Integer> START_CHUNK_Z =
            new MetadataKey<>(id("structure_start_chunk_z"), Codec.INT);
    public static final MetadataKey<Integer> PIECE_INDEX =
            new MetadataKey<>(id("structure_piece_index"), Codec.INT);
    public static final MetadataKey<Integer> PIECE_COUNT =
            new MetadataKey<>(id("structure_piece_count"), Codec.INT);
    /**
     * Encodes an AABB as the list [minX, minY, minZ, maxX, maxY, maxZ]. Decoding accepts only six
     * finite values where each maximum is strictly greater than its minimum. So [0,0,0,1,1,1]
     * decodes, while a flat box such as [0,0,0,1,0,1], a five-element list, or a list containing
     * NaN gives an error result instead of throwing.
     */
    public static final MetadataKey<AABB> START_BOUNDS =
            new MetadataKey<>(id("structure_start_bounds"),
                    Codec.DOUBLE.listOf().comapFlatMap(values ->
                            values.size() == 6 && values.stream().allMatch(Double::isFinite)
                                    && values.get(3) > values.get(0)
                                    && values.get(4) > values.get(1)
                                    && values.get(5) > values.get(2)
                                    ? DataResult.success(new AABB(
                                    values.get(0), values.get(1), values.get(2),
                                    values.get(3), values.get(4), values.get(5)))
                                    : DataResult.error(
                                    () -> "Structure bounds require six finite ordered coordinates"),
                            bounds -> List.of(
                                    bounds.minX, bounds.minY, bounds.minZ,
                                    bounds.maxX, bounds.maxY, bounds.maxZ)));

    private VanillaStructureLocations() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wildtrack", path);
    }
}
