/*
 * Pairs the gathered context with all classifiers' verdicts and orders them for consumers.
 * Available verdicts come first, sorted by descending confidence; confidence ties and unavailable
 * verdicts are then ordered by environment type text and finally by classifier id text.
 */
package dev.jalranor.wildtrack.api.classification;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record EnvironmentClassificationResult(
        EnvironmentClassificationContext context,
        List<EnvironmentClassification> classifications) {

    public EnvironmentClassificationResult {
        Objects.requireNonNull(context, "context");
        classifications = List.copyOf(classifications);
    }

    /**
     * Sorts a fresh list on each call and leaves the stored list in its original order.
     */
    public List<EnvironmentClassification> ranked() {
        return classifications.stream()
                .sorted(EnvironmentClassificationResult::compare)
                .toList();
    }

    public Optional<EnvironmentClassification> bestAvailable() {
        // Ranking puts available verdicts first, so the first available one has the highest
        // confidence; the result is empty when no verdict has a confidence.
        return ranked().stream().filter(EnvironmentClassification::available).findFirst();
    }

    private static int compare(EnvironmentClassification first, EnvironmentClassification second) {
        if (first.available() != second.available()) {
            return first.available() ? -1 : 1;
        }
        if (first.available()) {
            // The arguments are swapped so that higher confidence sorts first, for example 0.9
            // before 0.4.
            int confidence = Double.compare(second.confidence().orElseThrow(), first.confidence().orElseThrow());
            if (confidence != 0) {
                return confidence;
            }
        }
        int type = first.environmentType().toString().compareTo(second.environmentType().toString());
        if (type != 0) {
            return type;
        }
        return first.classifierId().toString().compareTo(second.classifierId().toString());
    }
}
