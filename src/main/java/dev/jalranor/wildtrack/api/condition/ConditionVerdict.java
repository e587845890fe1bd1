package dev.jalranor.wildtrack.api.condition;

/**
 * Conclusive condition outcomes and explicit unavailable information.
 *
 * <p>UNKNOWN must not be converted to either FAIL or PASS implicitly.</p>
 */
public enum ConditionVerdict {
    PASS,
    FAIL,
    UNKNOWN;

    /**
     * Negation keeps UNKNOWN as UNKNOWN, so missing data never turns into a conclusive result.
     */
    public ConditionVerdict negated() {
        return switch (this) {
            case PASS -> FAIL;
            case FAIL -> PASS;
            case UNKNOWN -> UNKNOWN;
        };
    }
}
