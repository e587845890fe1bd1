/*
 * Declares the built-in environment type ids in the mod namespace, such as wildtrack:forest or
 * wildtrack:river. EnvironmentRegions.locationType turns each one into a region type like
 * wildtrack:environment_region/river.
 */
package dev.jalranor.wildtrack.api.classification;

import dev.jalranor.wildtrack.WildTrack;

import net.minecraft.resources.Identifier;

public final class StandardEnvironmentTypes {

    public static final Identifier FOREST = id("forest");
    public static final Identifier MEADOW = id("meadow");
    public static final Identifier OPEN_AREA = id("open_area");
    public static final Identifier RIDGE = id("ridge");
    public static final Identifier VALLEY = id("valley");
    public static final Identifier WETLAND = id("wetland");
    public static final Identifier COASTLINE = id("coastline");
    public static final Identifier RIVER = id("river");

    private StandardEnvironmentTypes() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(WildTrack.MOD_ID, path);
    }
}
