/*
 * Converts environment type ids to and from the location type ids used for environment regions. It
 * also names the provider id and tag those regions use in the mod namespace.
 */
package dev.jalranor.wildtrack.api.classification;

import dev.jalranor.wildtrack.WildTrack;
import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.provider.ProviderId;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class EnvironmentRegions {

    public static final ProviderId PROVIDER = new ProviderId(id("environment_regions"));

    public static final Identifier REGION_TAG = id("environment_region");

    private static final String TYPE_PREFIX = "environment_region/";

    private EnvironmentRegions() {
    }

    /**
     * Keeps the environment's namespace and prefixes its path, so wildtrack:forest becomes
     * wildtrack:environment_region/forest.
     */
    public static LocationTypeId locationType(Identifier environmentType) {
        Objects.requireNonNull(environmentType, "environmentType");
        return new LocationTypeId(Identifier.fromNamespaceAndPath(
                environmentType.getNamespace(),
                TYPE_PREFIX + environmentType.getPath()));
    }

    /**
     * Reverses locationType by stripping the prefix and keeping the namespace. Only the path is
     * tested, and any path without the prefix gives an empty result.
     */
    public static Optional<Identifier> environmentType(LocationTypeId locationType) {
        Objects.requireNonNull(locationType, "locationType");
        var value = locationType.value();
        if (!value.getPath().startsWith(TYPE_PREFIX)) {
            return Optional.empty();
        }

        return Optional.of(Identifier.fromNamespaceAndPath(
                value.getNamespace(),
                value.getPath().substring(TYPE_PREFIX.length())));
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(WildTrack.MOD_ID, path);
    }
}
