/*
 * Phase values a subterranean scan can report, starting with UNKNOWN.
 */
package dev.jalranor.wildtrack.api.subterranean;

public enum SubterraneanScanPhase {
    UNKNOWN,
    QUEUED,
    CAPTURING,
    ANALYZING,
    AVAILABLE
}
