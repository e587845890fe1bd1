// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A registered value with its key and the tags it was registered with. */
public final class Holder<T> {
    private final T value;
    private final ResourceKey<T> key;
    private final Set<TagKey<T>> tags;

    public Holder(T value, ResourceKey<T> key, Set<TagKey<T>> tags) {
        this.value = value;
        this.key = key;
        this.tags = Set.copyOf(tags);
    }

    public T value() {
        return value;
    }

    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.ofNullable(key);
    }

    public Stream<TagKey<T>> tags() {
        return tags.stream();
    }

    @Override
    public String toString() {
        return "Holder[" + (key == null ? value : key.identifier()) + "]";
    }
}
