/*
 * Contract for a pluggable classifier that turns one gathered context into a list of verdicts,
 * identified by its own id.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.List;

import net.minecraft.resources.Identifier;

public interface EnvironmentClassifier {

    Identifier id();

    List<EnvironmentClassification> classify(EnvironmentClassificationContext context);
}
