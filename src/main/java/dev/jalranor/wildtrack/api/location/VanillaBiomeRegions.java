/*
 * Holds the provider id, tag and metadata keys for biome-region locations, and converts between a
 * biome identifier and a location type. It does this by adding or removing a path prefix, and it
 * keeps the biome's namespace.
 */
package dev.jalranor.wildtrack.api.location;

import com.mojang.serialization.Codec;

import dev.jalranor.wildtrack.api.metadata.MetadataKey;
import dev.jalranor.wildtrack.api.provider.ProviderId;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class VanillaBiomeRegions {
    public static final ProviderId PROVIDER = new ProviderId(id("biome_regions"));
    public static final Identifier REGION_TAG = id("biome_region");
    public static final MetadataKey<String> BIOME_ID =
            new MetadataKey<>(id("biome_id"), Codec.STRING);
    public static final MetadataKey<Integer> SURFACE_CELLS =
            new MetadataKey<>(id("biome_surface_cells"), Codec.INT);
    public static final MetadataKey<Integer> OBSERVED_CHUNKS =
            new MetadataKey<>(id("biome_observed_chunks"), Codec.INT);

    private static final String TYPE_PREFIX = "biome_region/";

    private VanillaBiomeRegions() {}

    /**
     * Example: minecraft:plains becomes the type minecraft:biome_region/plains, so the type keeps
     * the biome's namespace rather than wildtrack.
     */
    public static LocationTypeId locationType(Identifier biome) {
        Objects.requireNonNull(biome, "biome");
        return new LocationTypeId(Identifier.fromNamespaceAndPath(
                biome.getNamespace(),
                TYPE_PREFIX + biome.getPath()));
    }

    /**
     * Reverses locationType, so minecraft:biome_region/plains gives minecraft:plains. Only the
     * path prefix is checked, so a type whose path lacks it, such as wildtrack:poi, gives empty,
     * and the result keeps whatever namespace the type had.
     */
    public static Optional<Identifier> biome(LocationTypeId type) {
        Objects.requireNonNull(type, "type");
        Identifier value = type.value();
        if (!value.getPath().startsWith(TYPE_PREFIX)) {
            return Optional.empty();
        }
        return Optional.of(Identifier.fromNamespaceAndPath(
                value.getNamespace(),
                value.getPath().substring(TYPE_PREFIX.length())));
    }

    /**
     * Every constant in this class sits in the wildtrack namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wildtrack", path);
    }
}
