/*
 * Lists the possible outcomes of an environment query.
 */
package dev.jalranor.wildtrack.api.environment;

public enum EnvironmentQueryStatus {
    AVAILABLE,
    INSUFFICIENT_DATA,
    UNREGISTERED_BIOME
}
