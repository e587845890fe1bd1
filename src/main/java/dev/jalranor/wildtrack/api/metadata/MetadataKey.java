/*
 * Pairs a metadata identifier with the codec for its value type; neither part may be null.
 */
package dev.jalranor.wildtrack.api.metadata;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public record MetadataKey<T>(Identifier id, Codec<T> codec) {
    public MetadataKey {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(codec, "codec");
    }
}
