/*
 * Bundles a classification query with the terrain, environment and surface results already
 * gathered for it, so classifiers read all their inputs from one object; every component must be
 * non-null.
 */
package dev.jalranor.wildtrack.api.classification;

import dev.jalranor.wildtrack.api.environment.EnvironmentQueryResult;
import dev.jalranor.wildtrack.api.surface.SurfaceQueryResult;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryResult;

import java.util.Objects;

public record EnvironmentClassificationContext(
        EnvironmentClassificationQuery query,
        TerrainQueryResult terrain,
        EnvironmentQueryResult environment,
        SurfaceQueryResult surface) {

    public EnvironmentClassificationContext {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(environment, "environment");
        Objects.requireNonNull(surface, "surface");
    }
}
