/*
 * Exposes one captured worldgen snapshot: the generation phase it was taken at, the capabilities
 * it holds and the chunks it covers. It also offers service views for querying terrain,
 * environment, surface and subterranean data, classifications, watercourses, surface candidates
 * and placements over that snapshot.
 */
package dev.jalranor.wildtrack.api.worldgen;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationService;
import dev.jalranor.wildtrack.api.classification.WatercourseService;
import dev.jalranor.wildtrack.api.environment.EnvironmentService;
import dev.jalranor.wildtrack.api.observation.ObservationStage;
import dev.jalranor.wildtrack.api.placement.PlacementService;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanService;
import dev.jalranor.wildtrack.api.surface.SurfaceService;
import dev.jalranor.wildtrack.api.terrain.TerrainService;

import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public interface WorldgenContext {

    ObservationStage phase();

    Set<WorldgenCapability> capabilities();

    Set<ChunkPos> availableChunks();

    TerrainService terrain();

    EnvironmentService environment();

    SurfaceService surface();

    SubterraneanService subterranean();

    EnvironmentClassificationService classifications();

    WatercourseService watercourses();

    WorldgenCandidateService candidates();

    PlacementService placements();
}
