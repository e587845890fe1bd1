/*
 * The kinds of chunk data that a snapshot can offer to analyzers.
 */
package dev.jalranor.wildtrack.api.observation;

public enum SnapshotCapability {
    BLOCK_STATES,
    BIOMES,
    HEIGHTMAPS
}
