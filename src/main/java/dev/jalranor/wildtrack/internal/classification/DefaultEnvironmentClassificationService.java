/*
 * Builds an environment classification for one position: gathers terrain, environment and surface
 * samples around the queried block, wraps them in a context and runs each registered classifier
 * over it. classify(query) only assembles the context and hands it to classify(context), which
 * collects each classifier's output in registry order and rejects any result naming a different
 * classifier. Either entry point throws rather than returning a partial result.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassification;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationContext;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationQuery;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationResult;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationService;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifier;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifierRegistry;
import dev.jalranor.wildtrack.api.environment.EnvironmentQuery;
import dev.jalranor.wildtrack.api.environment.EnvironmentService;
import dev.jalranor.wildtrack.api.surface.SurfaceQuery;
import dev.jalranor.wildtrack.api.surface.SurfaceService;
import dev.jalranor.wildtrack.api.terrain.TerrainQuery;
import dev.jalranor.wildtrack.api.terrain.TerrainService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DefaultEnvironmentClassificationService implements EnvironmentClassificationService {
    private final TerrainService terrain;
    private final EnvironmentService environment;
    private final SurfaceService surface;
    private final EnvironmentClassifierRegistry classifiers;

    public DefaultEnvironmentClassificationService(
            final TerrainService terrain,
            final EnvironmentService environment,
            final SurfaceService surface,
            final EnvironmentClassifierRegistry classifiers
    ) {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        this.environment = Objects.requireNonNull(environment, "environment");
        this.surface = Objects.requireNonNull(surface, "surface");
        this.classifiers = Objects.requireNonNull(classifiers, "classifiers");
    }

    @Override
    public EnvironmentClassificationResult classify(final EnvironmentClassificationQuery query) {
        Objects.requireNonNull(query, "query");
        final EnvironmentClassificationContext context = new EnvironmentClassificationContext(
                query,
                this.terrain.query(new TerrainQuery(
                        query.dimension(),
                        query.blockX(),
                        query.blockZ(),
                        query.sampleRadius(),
                        query.heightmapType()
                )),
                this.environment.query(new EnvironmentQuery(
                        query.dimension(),
                        query.blockX(),
                        query.blockZ(),
                        query.sampleRadius()
                )),
                this.surface.query(new SurfaceQuery(
                        query.dimension(),
                        query.blockX(),
                        query.blockZ(),
                        query.sampleRadius()
                ))
        );
        return classify(context);
    }

    @Override
    public EnvironmentClassificationResult classify(final EnvironmentClassificationContext context) {
        Objects.requireNonNull(context, "context");
        final List<EnvironmentClassification> results = new ArrayList<>();
        for (final EnvironmentClassifier classifier : this.classifiers.classifiers()) {
            final List<EnvironmentClassification> produced =
                    Objects.requireNonNull(classifier.classify(context), "classifier results");
            for (final EnvironmentClassification result : produced) {
                // Each result must carry the id of the classifier that produced it; a classifier
                // a:x returning a result owned by a:y throws IllegalStateException, and results
                // already gathered are discarded because nothing is returned. A null entry also
                // throws here.
                if (!classifier.id().equals(result.classifierId())) {
                    throw new IllegalStateException(
                            "Classifier " + classifier.id() + " returned foreign owner " + result.classifierId()
                    );
                }
                results.add(Objects.requireNonNull(result, "classification"));
            }
        }
        // The result keeps the same context the classifiers saw, alongside their combined list.
        return new EnvironmentClassificationResult(context, results);
    }
}
