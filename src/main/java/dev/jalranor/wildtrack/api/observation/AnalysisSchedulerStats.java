/*
 * Scheduler counters: three counts of work in progress as int, and four outcome counts as long.
 */
package dev.jalranor.wildtrack.api.observation;

public record AnalysisSchedulerStats(
        int queued,
        int running,
        int completedAwaitingPublication,
        long dropped,
        long stale,
        long failed,
        long published
) {}
