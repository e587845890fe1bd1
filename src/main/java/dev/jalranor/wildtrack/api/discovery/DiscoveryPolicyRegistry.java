/*
 * Declares a mutable set of discovery policies that callers register, look up and remove by id.
 */
package dev.jalranor.wildtrack.api.discovery;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface DiscoveryPolicyRegistry {

    void register(DiscoveryPolicy policy);

    /**
     * The key here has the same Identifier type as DiscoveryPolicy.id and DiscoveryEvent.policyId.
     */
    boolean unregister(Identifier id);

    Optional<DiscoveryPolicy> find(Identifier id);

    List<DiscoveryPolicy> policies();
}
