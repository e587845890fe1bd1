package dev.jalranor.wildtrack.api.query;

/** Status of a bounded query against the read model. */
public enum QueryStatus { COMPLETE, RESULT_LIMIT_REACHED, BUDGET_EXHAUSTED }
