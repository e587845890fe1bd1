package dev.jalranor.wildtrack.internal.worldgen;

import dev.jalranor.wildtrack.api.placement.PlacementQuery;
import dev.jalranor.wildtrack.api.terrain.TerrainQuery;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryResult;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryStatus;
import dev.jalranor.wildtrack.api.terrain.TerrainService;
import dev.jalranor.wildtrack.api.worldgen.WorldgenCandidateService;
import dev.jalranor.wildtrack.api.worldgen.WorldgenSurfaceCandidateRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenSurfaceCandidateResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Samples terrain on a square spiral around an anchor and turns each available surface into a
 * placement query. Unloaded chunks and unsupported heightmaps are reported in the result instead
 * of failing the call.
 */
public final class DefaultWorldgenCandidateService implements WorldgenCandidateService {
    private final TerrainService terrain;

    public DefaultWorldgenCandidateService(TerrainService terrain) {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
    }

    @Override
    public WorldgenSurfaceCandidateResult surface(WorldgenSurfaceCandidateRequest request) {
        Objects.requireNonNull(request, "request");
        List<Offset> pattern = pattern(request.searchRadiusBlocks(), request.stepBlocks());
        // The pattern runs from the centre outward, so capping at maximumSamples drops the
        // outermost ring positions first.
        int sampled = Math.min(pattern.size(), request.maximumSamples());
        List<PlacementQuery> candidates = new ArrayList<>(sampled);
        Set<ChunkPos> missing = new HashSet<>();
        boolean unsupported = false;

        for (int index = 0; index < sampled; index++) {
            Offset offset = pattern.get(index);
            int x = request.anchorBlockX() + offset.x();
            int z = request.anchorBlockZ() + offset.z();
            TerrainQueryResult terrainResult = terrain.query(new TerrainQuery(
                    request.dimension(),
                    x,
                    z,
                    request.terrainSampleRadius(),
                    request.heightmapType()
            ));

            if (terrainResult.status() == TerrainQueryStatus.AVAILABLE) {
                // addExact throws ArithmeticException instead of wrapping when the offset pushes Y
                // past the int range.
                int y = Math.addExact(
                        terrainResult.profile().orElseThrow().surfaceY(),
                        request.placementYOffset()
                );
                candidates.add(new PlacementQuery(
                        request.dimension(),
                        x,
                        y,
                        z,
                        request.terrainSampleRadius(),
                        request.heightmapType()
                ));
            } else if (terrainResult.status() == TerrainQueryStatus.INSUFFICIENT_DATA) {
                // A Set, so a chunk missed by several samples is reported once. Any other status
                // adds nothing to the result.
                missing.addAll(terrainResult.missingChunks());
            } else if (terrainResult.status() == TerrainQueryStatus.UNSUPPORTED_HEIGHTMAP) {
                unsupported = true;
            }
        }

        return new WorldgenSurfaceCandidateResult(
                pattern.size(),
                sampled,
                candidates,
                missing,
                unsupported
        );
    }

    /**
     * Centre first, then each ring of side 2*extent, starting from its (-extent, -extent) corner.
     * Ring n adds 8n points, giving (2*rings+1)^2 in total. Radius 16 and step 8 give 2 rings and
     * 25 offsets.
     */
    private static List<Offset> pattern(int radiusBlocks, int stepBlocks) {
        // A radius smaller than the step leaves only the centre. A step of zero throws
        // ArithmeticException.
        int rings = radiusBlocks / stepBlocks;
        List<Offset> offsets = new ArrayList<>((rings * 2 + 1) * (rings * 2 + 1));
        offsets.add(new Offset(0, 0));
        for (int ring = 1; ring <= rings; ring++) {
            int extent = ring * stepBlocks;
            // Each side stops one step short of the next corner, so no corner is added twice.
            for (int x = -extent; x < extent; x += stepBlocks) {
                offsets.add(new Offset(x, -extent));
            }
            for (int z = -extent; z < extent; z += stepBlocks) {
                offsets.add(new Offset(extent, z));
            }
            for (int x = extent; x > -extent; x -= stepBlocks) {
                offsets.add(new Offset(x, extent));
            }
            for (int z = extent; z > -extent; z -= stepBlocks) {
                offsets.add(new Offset(-extent, z));
            }
        }
        return List.copyOf(offsets);
    }

    private record Offset(int x, int z) {
    }
}
