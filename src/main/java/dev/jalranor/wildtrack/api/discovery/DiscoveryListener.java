package dev.jalranor.wildtrack.api.discovery;

/**
 * Having a single method lets a lambda serve as a listener.
 */
@FunctionalInterface
public interface DiscoveryListener {

    void onDiscoveryEvent(DiscoveryEvent event);
}
