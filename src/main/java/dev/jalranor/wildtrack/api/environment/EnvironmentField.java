package dev.jalranor.wildtrack.api.environment;

/**
 * Surface environment samples for a bounded coordinate field.
 */
public interface EnvironmentField {

    /**
     * Call before cell. EnvironmentSampler reads only cells it has confirmed.
     */
    boolean contains(int blockX, int blockZ);

    EnvironmentCell cell(int blockX, int blockZ);
}
