/*
 * Lists the two kinds of owner a discovery can have.
 */
package dev.jalranor.wildtrack.api.discovery;

public enum DiscoveryScope {
    PLAYER,
    SHARED_WORLD
}
