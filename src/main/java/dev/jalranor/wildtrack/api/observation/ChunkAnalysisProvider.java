/*
 * An analyzer that reads a chunk snapshot and reports its findings through the given output.
 */
package dev.jalranor.wildtrack.api.observation;

import dev.jalranor.wildtrack.api.provider.ProviderId;

public interface ChunkAnalysisProvider {
    ProviderId id();

    AnalysisProfile profile();

    void analyze(ChunkObservationSnapshot snapshot, ObservationOutput output);
}
