/*
 * Chunk generation stages, in declaration order.
 */
package dev.jalranor.wildtrack.api.observation;

public enum ObservationStage {
    PREDICTED,
    BIOMES,
    NOISE,
    SURFACE,
    CARVERS,
    FEATURES,
    COMPLETE;

    /**
     * Compares ordinals, so FEATURES satisfies SURFACE, and reordering the constants changes the
     * results.
     */
    public boolean satisfies(ObservationStage required) {
        return ordinal() >= required.ordinal();
    }
}
