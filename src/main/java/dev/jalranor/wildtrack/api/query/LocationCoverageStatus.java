package dev.jalranor.wildtrack.api.query;

/** Geometry coverage status. */
public enum LocationCoverageStatus { AVAILABLE, PENDING, BUDGET_EXHAUSTED, UNSUPPORTED }
