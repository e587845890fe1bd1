package dev.jalranor.wildtrack.api.query;

/**
 * Selects how an implementation treats location geometry.
 */
public enum QueryGeometryMode {
    /** Uses known geometry where available. */
    KNOWN_GEOMETRY,
    /** Uses location envelopes. */
    ENVELOPE
}
