/*
 * Gathers the fixed identifiers for point-of-interest locations: a publishing provider, a single
 * location type, a tag, and typed metadata keys. One key holds the point type as a string and the
 * other holds the count of free tickets as an integer, all under the wildtrack namespace.
 */
package dev.jalranor.wildtrack.api.location;

import com.mojang.serialization.Codec;

import dev.jalranor.wildtrack.api.metadata.MetadataKey;
import dev.jalranor.wildtrack.api.provider.ProviderId;

import net.minecraft.resources.Identifier;

public final class VanillaPoiLocations {
    public static final ProviderId PROVIDER = new ProviderId(id("vanilla_pois"));
    public static final LocationTypeId POI = new LocationTypeId(id("poi"));
    public static final Identifier POI_TAG = id("poi");
    public static final MetadataKey<String> POI_TYPE =
            new MetadataKey<>(id("poi_type"), Codec.STRING);
    public static final MetadataKey<Integer> FREE_TICKETS =
            new MetadataKey<>(id("poi_free_tickets"), Codec.INT);

    private VanillaPoiLocations() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("wildtrack", path);
    }
}
