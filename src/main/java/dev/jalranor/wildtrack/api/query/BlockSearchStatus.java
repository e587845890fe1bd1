/*
 * Three statuses a block search result can carry; only COMPLETE permits a match.
 */
package dev.jalranor.wildtrack.api.query;

public enum BlockSearchStatus {
    COMPLETE,
    INCOMPLETE,
    BUDGET_EXHAUSTED
}
