/*
 * Turns a surface candidate request into placement candidates, along with a report of what could
 * not be sampled.
 */
package dev.jalranor.wildtrack.api.worldgen;

public interface WorldgenCandidateService {

    WorldgenSurfaceCandidateResult surface(WorldgenSurfaceCandidateRequest request);
}
