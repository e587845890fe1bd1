/*
 * Outcome of a single-chunk subterranean query, used by the query result.
 */
package dev.jalranor.wildtrack.api.subterranean;

public enum SubterraneanQueryStatus {
    AVAILABLE,
    INSUFFICIENT_DATA;
}
