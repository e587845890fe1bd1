// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.core;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Values registered under ids, each with its tags. */
public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder<T>> holders = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Here tags are given at registration. In Minecraft, registration takes no tags, and tags are
     * bound to registered values later from tag data.
     */
    public synchronized <V extends T> V register(Identifier id, V value, Identifier... tags) {
        if (byId.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration of " + id);
        }
        Set<TagKey<T>> tagKeys = new HashSet<>();
        for (Identifier tag : tags) {
            tagKeys.add(new TagKey<>(key, tag));
        }
        holders.put(value, new Holder<>(value, ResourceKey.create(key, id), tagKeys));
        return value;
    }

    public synchronized Identifier getKey(T value) {
        Holder<T> holder = holders.get(value);
        return holder == null ? null : holder.unwrapKey().orElseThrow().identifier();
    }

    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder<T> holder = holders.get(value);
        return holder != null ? holder : new Holder<>(value, null, Set.of());
    }
}
