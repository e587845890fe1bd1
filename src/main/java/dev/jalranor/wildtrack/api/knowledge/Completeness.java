/*
 * Lists the completeness states that a piece of knowledge can be in.
 */
package dev.jalranor.wildtrack.api.knowledge;

public enum Completeness {
    PREDICTED,
    PARTIAL,
    COMPLETE,
    INVALIDATED
}
