/*
 * Keeps a bounded, insertion-ordered set of discovery policies keyed by id, and unlike the other
 * registries it allows removal. unregister frees a slot that register can reuse. find and
 * policies() read under the same lock, and policies() hands out an immutable copy in registration
 * order.
 */
package dev.jalranor.wildtrack.internal.discovery;

import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicy;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicyRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class DefaultDiscoveryPolicyRegistry implements DiscoveryPolicyRegistry {
    private final int capacity;
    private final LinkedHashMap<Identifier, DiscoveryPolicy> policies = new LinkedHashMap<>();

    public DefaultDiscoveryPolicyRegistry(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("Discovery policy capacity must be positive");
        this.capacity = capacity;
    }

    @Override
    public synchronized void register(DiscoveryPolicy policy) {
        // A null policy fails with a NullPointerException from policy.id(). A duplicate id throws
        // IllegalArgumentException before the capacity check runs.
        if (policies.containsKey(policy.id())) throw new IllegalArgumentException("Policy already registered: " + policy.id());
        if (policies.size() >= capacity) throw new IllegalStateException("Discovery policy capacity reached");
        policies.put(policy.id(), policy);
    }

    @Override
    public synchronized boolean unregister(Identifier id) {
        // Returns false for an id that was never registered, so calling it twice with the same id
        // is harmless.
        return policies.remove(id) != null;
    }

    @Override
    public synchronized Optional<DiscoveryPolicy> find(Identifier id) {
        return Optional.ofNullable(policies.get(id));
    }

    @Override
    public synchronized List<DiscoveryPolicy> policies() {
        return List.copyOf(policies.values());
    }
}
