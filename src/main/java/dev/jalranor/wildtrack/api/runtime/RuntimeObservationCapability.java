/*
 * Enumerates the capabilities that a runtime observation demand can ask for.
 */
package dev.jalranor.wildtrack.api.runtime;

public enum RuntimeObservationCapability {
    SUBTERRANEAN,
}
