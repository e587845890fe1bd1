/*
 * Holds the two scheduler limits, queued jobs and held finished results; the constructor rejects
 * zero or negative values, and defaults gives 1024 and 256.
 */
package dev.jalranor.wildtrack.internal.analysis;

public record AnalysisSchedulerBudget(
        int maximumQueuedJobs,
        int maximumCompletedResults
) {
    public AnalysisSchedulerBudget {
        if (maximumQueuedJobs < 1 || maximumCompletedResults < 1) {
            throw new IllegalArgumentException("Scheduler budgets must be positive");
        }
    }

    public static AnalysisSchedulerBudget defaults() {
        return new AnalysisSchedulerBudget(1024, 256);
    }
}
