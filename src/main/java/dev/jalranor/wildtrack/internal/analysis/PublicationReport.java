/*
 * Counts from one publication pass: applied, revision-mismatched, still-held results.
 */
package dev.jalranor.wildtrack.internal.analysis;

public record PublicationReport(int publishedResults, int staleResults, int remainingResults) {}
