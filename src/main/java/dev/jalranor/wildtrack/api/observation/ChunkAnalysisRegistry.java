/*
 * Registers an analyzer under a provider descriptor, returns that provider's publisher, and
 * reports scheduler statistics.
 */
package dev.jalranor.wildtrack.api.observation;

import dev.jalranor.wildtrack.api.provider.LocationPublisher;
import dev.jalranor.wildtrack.api.provider.ProviderDescriptor;

public interface ChunkAnalysisRegistry {
    LocationPublisher register(ProviderDescriptor descriptor, ChunkAnalysisProvider provider);

    AnalysisSchedulerStats stats();
}
