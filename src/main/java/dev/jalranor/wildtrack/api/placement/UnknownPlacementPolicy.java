package dev.jalranor.wildtrack.api.placement;

/** Consumer policy for unavailable optional observations. */
public enum UnknownPlacementPolicy {
    /**
     * These values pair with the UNKNOWN verdicts returned for unavailable observations.
     */
    DEFER,
    REJECT,
    ACCEPT
}
