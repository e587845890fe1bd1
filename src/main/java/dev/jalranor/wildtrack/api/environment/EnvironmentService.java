/*
 * Declares the single entry point that turns an environment query into a result.
 */
package dev.jalranor.wildtrack.api.environment;

public interface EnvironmentService {

    EnvironmentQueryResult query(EnvironmentQuery query);
}
