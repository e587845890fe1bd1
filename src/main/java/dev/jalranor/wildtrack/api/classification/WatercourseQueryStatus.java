/*
 * Outcome of a watercourse query; in WatercourseQueryResult only DETECTED carries a fragment.
 */
package dev.jalranor.wildtrack.api.classification;

public enum WatercourseQueryStatus {
    UNKNOWN,
    NO_WATERCOURSE,
    DETECTED
}
