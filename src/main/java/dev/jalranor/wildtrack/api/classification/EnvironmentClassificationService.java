package dev.jalranor.wildtrack.api.classification;

/**
 * The context overload lets callers reuse terrain, environment and surface results they already
 * hold.
 */
public interface EnvironmentClassificationService {

    /**
     * Classifies the environment at the queried position.
     */
    EnvironmentClassificationResult classify(EnvironmentClassificationQuery query);

    /**
     * Same as {@link #classify(EnvironmentClassificationQuery)} but uses an already gathered context.
     */
    EnvironmentClassificationResult classify(EnvironmentClassificationContext context);
}
