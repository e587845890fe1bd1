package dev.jalranor.wildtrack.api.location;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.resources.Identifier;

/**
 * Derives stable location ids, so the same source gets the same id after a restart.
 */
public final class LocationIds {
    private LocationIds() {
    }

    /**
     * The id is the provider's namespace with the type's path and a SHA-256 of every part of the
     * source. Each part is length-prefixed, so no two sources share one input.
     */
    public static LocationId derive(LocationIdentitySource source) {
        String input = String.join("\n",
                part(source.provider().toString()),
                part(source.type().toString()),
                part(source.dimension().toString()),
                part(source.stableSourceKey()));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            return new LocationId(Identifier.fromNamespaceAndPath(
                    source.provider().value().getNamespace(),
                    source.type().value().getPath() + "/" + HexFormat.of().formatHex(digest)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static String part(String value) {
        return value.length() + ":" + value;
    }
}
