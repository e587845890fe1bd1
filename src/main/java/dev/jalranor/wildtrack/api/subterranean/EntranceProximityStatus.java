package dev.jalranor.wildtrack.api.subterranean;

/**
 * Whether an entrance proximity result covered every relevant chunk.
 */
public enum EntranceProximityStatus {
    COMPLETE,
    /**
     * EntranceProximityResult requires a PARTIAL result to list at least one missing chunk.
     */
    PARTIAL
}
