package dev.jalranor.wildtrack.api.discovery;

public interface DiscoverySubscription extends AutoCloseable {

    /**
     * Redeclaring close() without throws Exception means callers do not have to catch a checked
     * exception.
     */
    @Override
    void close();
}
