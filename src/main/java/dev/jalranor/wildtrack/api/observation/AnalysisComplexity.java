/*
 * Grades how much work an analyzer needs, from light to heavy.
 */
package dev.jalranor.wildtrack.api.observation;

public enum AnalysisComplexity {
    LIGHT,
    MEDIUM,
    HEAVY
}
