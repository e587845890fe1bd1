/*
 * Holds environment classifiers keyed by id, up to a fixed capacity, behind one monitor: every
 * method except capacity is synchronized. Lookups go by id, and listing returns them sorted by id
 * text rather than registration order.
 */
package dev.jalranor.wildtrack.internal.classification;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassifier;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifierRegistry;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class DefaultEnvironmentClassifierRegistry implements EnvironmentClassifierRegistry {
    private final int capacity;
    private final Map<Identifier, EnvironmentClassifier> classifiers = new LinkedHashMap<>();

    public DefaultEnvironmentClassifierRegistry(final int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Classifier capacity must be positive");
        }
        this.capacity = capacity;
    }

    @Override
    public synchronized void register(final EnvironmentClassifier classifier) {
        Objects.requireNonNull(classifier, "classifier");
        Objects.requireNonNull(classifier.id(), "classifier id");
        // The capacity test runs first only for new ids: with capacity 2 already full, a new id
        // throws IllegalStateException while an already registered id reaches the duplicate check
        // and throws IllegalArgumentException.
        if (!this.classifiers.containsKey(classifier.id())
                && this.classifiers.size() >= this.capacity) {
            throw new IllegalStateException("Environment classifier capacity reached: " + this.capacity);
        }
        if (this.classifiers.putIfAbsent(classifier.id(), classifier) != null) {
            throw new IllegalArgumentException("Environment classifier already registered: " + classifier.id());
        }
    }

    @Override
    public synchronized Optional<EnvironmentClassifier> find(final Identifier id) {
        return Optional.ofNullable(this.classifiers.get(Objects.requireNonNull(id, "id")));
    }

    @Override
    public synchronized List<EnvironmentClassifier> classifiers() {
        // Returns a sorted list built on each call, independent of later registrations.
        return this.classifiers.values().stream()
                .sorted(Comparator.comparing(classifier -> classifier.id().toString()))
                .toList();
    }

    @Override
    public synchronized boolean unregister(final EnvironmentClassifier classifier) {
        Objects.requireNonNull(classifier, "classifier");
        // Matches by identity, so a different object with the same id returns false and leaves the
        // registered one in place.
        if (this.classifiers.get(classifier.id()) != classifier) {
            return false;
        }
        this.classifiers.remove(classifier.id());
        return true;
    }

    @Override
    public synchronized int size() {
        return this.classifiers.size();
    }

    @Override
    public int capacity() {
        // Not synchronized because the value is final and set in the constructor.
        return this.capacity;
    }
}
