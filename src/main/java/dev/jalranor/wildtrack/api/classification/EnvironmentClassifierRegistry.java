/*
 * Contract for the classifier registry: registering, finding by id, listing, unregistering, and
 * reporting the current size against a capacity.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface EnvironmentClassifierRegistry {

    void register(EnvironmentClassifier classifier);

    Optional<EnvironmentClassifier> find(Identifier id);

    List<EnvironmentClassifier> classifiers();

    boolean unregister(EnvironmentClassifier classifier);

    int size();

    int capacity();
}
