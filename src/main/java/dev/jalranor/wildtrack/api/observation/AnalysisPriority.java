/*
 * Ranks analysis urgency from 0 to 3 in declaration order.
 */
package dev.jalranor.wildtrack.api.observation;

public enum AnalysisPriority {
    BACKGROUND(0),
    LOADED(1),
    PLAYER_NEARBY(2),
    PLAYER_CURRENT(3);

    private final int rank;

    AnalysisPriority(int rank) {
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }
}
