/*
 * Runs the worldgen API against one shared server. It checks that anchor planning is deterministic
 * for a rule and seed, that relative anchors stay within their distance bounds, that a worldgen
 * context can be captured on request from a loaded chunk, and that automatic contexts exist only
 * while a chunk's features generate. Before the server starts, setup requests the automatic
 * SUBTERRANEAN capability under a test id, and the second test expects it on the context prepared
 * for chunk (3, 0).
 */
package dev.jalranor.wildtrack.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.environment.EnvironmentQuery;
import dev.jalranor.wildtrack.api.observation.ObservationStage;
import dev.jalranor.wildtrack.api.terrain.TerrainQuery;
import dev.jalranor.wildtrack.api.worldgen.WorldgenAnchorRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenAnchorRule;
import dev.jalranor.wildtrack.api.worldgen.WorldgenCapability;
import dev.jalranor.wildtrack.api.worldgen.WorldgenContext;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRelativeAnchorRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRelativeAnchorRule;
import dev.jalranor.wildtrack.api.worldgen.WorldgenRequest;
import dev.jalranor.wildtrack.api.worldgen.WorldgenSurfaceCandidateRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 30 and 31: anchor planning, and worldgen contexts captured on request and while features generate. */
class WorldgenJobsTest {
    /**
     * As the region check below reads it, the rule groups chunks into 8x8 regions and keeps the
     * anchor 3 chunks from the region's far edge.
     */
    private static final WorldgenAnchorRule CAMPS = new WorldgenAnchorRule(Identifier.fromNamespaceAndPath("test", "camps"), 7L, 8, 3);
    private static ExampleHost host;
    private static WildTrackApi api;

    @BeforeAll
    static void start() throws Exception {
        // The request has to be made before the server starts so that chunks generated later get
        // prepared contexts.
        host = TestWorld.start(mod -> mod.worldgen().requestAutomaticCapabilities(
                Identifier.fromNamespaceAndPath("test", "features"), EnumSet.of(WorldgenCapability.SUBTERRANEAN)));
        api = WildTrackApi.get();
    }

    @Test
    void anchorsArePlannedOncePerRegionAndTheSameEveryTime() {
        var plan = api.worldgen().planAnchor(new WorldgenAnchorRequest(42L, Level.OVERWORLD, new ChunkPos(3, 5), CAMPS));
        // The same seed, dimension, chunk and rule must give an equal plan.
        assertEquals(plan, api.worldgen().planAnchor(new WorldgenAnchorRequest(42L, Level.OVERWORLD, new ChunkPos(3, 5), CAMPS)));
        // Every chunk of the 8x8 region gets the same anchor, which keeps 3 chunks from the region's far edge.
        assertEquals(plan, api.worldgen().planAnchor(new WorldgenAnchorRequest(42L, Level.OVERWORLD, plan.anchorChunk(), CAMPS)));
        // Chunk (3, 5) falls in the region of chunks 0..7 on both axes. A margin of 3 from the far
        // edge leaves 0..4, which is why both coordinates must be below 5.
        assertTrue(plan.anchorChunk().x() >= 0 && plan.anchorChunk().x() < 5 && plan.anchorChunk().z() >= 0 && plan.anchorChunk().z() < 5, plan::toString);
        var around = api.worldgen().planAnchorsAround(new WorldgenAnchorRequest(42L, Level.OVERWORLD, new ChunkPos(3, 5), CAMPS), 1);
        // A radius of 1 covers the 3x3 regions around the requested one, giving nine plans, one of
        // which is the plan above.
        assertEquals(9, around.size());
        assertTrue(around.contains(plan));
        var relative = api.worldgen().planRelativeAnchor(new WorldgenRelativeAnchorRequest(42L, Level.OVERWORLD, plan,
                new WorldgenRelativeAnchorRule(Identifier.fromNamespaceAndPath("test", "outpost"), 9L, 2, 4)));
        // The relative anchor is measured from the base plan's anchor chunk, and its distance must
        // lie within the rule's bounds of 2 to 4 chunks.
        assertEquals(plan.anchorChunk(), relative.originChunk());
        assertTrue(relative.distanceChunks() >= 2 && relative.distanceChunks() <= 4, relative::toString);
        // Only the seed differs from the first request, and the plan must change.
        assertNotEquals(plan, api.worldgen().planAnchor(new WorldgenAnchorRequest(43L, Level.OVERWORLD, new ChunkPos(3, 5), CAMPS)));
    }

    @Test
    void contextsAreCapturedOnRequestAndPreparedWhileFeaturesGenerate() {
        // Chunk (1, 0) is already loaded by the startup around spawn, so getChunkNow returns it.
        var chunk = host.level().getChunkSource().getChunkNow(1, 0);
        var captured = api.worldgen().capture(WorldgenRequest.of(Level.OVERWORLD, ObservationStage.FEATURES, chunk,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
        // Block (19, 4) lies in chunk (1, 0), since x 16..31 is chunk x 1, so the captured chunk
        // answers it directly.
        assertEquals(62, captured.terrain().query(new TerrainQuery(Level.OVERWORLD, 19, 4, 1,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES)).profile().orElseThrow().surfaceY());
        // The biomes are known although the request names no WORLD_SURFACE.
        assertEquals(Identifier.withDefaultNamespace("river"), captured.environment().query(
                new EnvironmentQuery(Level.OVERWORLD, 21, 4, 1)).profile().orElseThrow().biomeId());
        var candidates = captured.candidates().surface(new WorldgenSurfaceCandidateRequest(Level.OVERWORLD, 24, 8, 6, 2, 1, 1,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 64));
        assertTrue(!candidates.candidates().isEmpty() && candidates.missingChunks().isEmpty(), candidates::toString);
        assertEquals(49, candidates.sampledPoints());
        // Each candidate stands on the block just above the ground at its column.
        assertTrue(candidates.candidates().stream().allMatch(candidate ->
                candidate.blockY() == ExampleHost.surfaceY(candidate.blockX(), candidate.blockZ()) + 1), candidates::toString);

        // Automatic: the context exists while chunk (3, 0)'s features generate, and not after.
        List<Optional<WorldgenContext>> during = new ArrayList<>();
        // The callback runs during the chunk's generation, which is the only time a prepared
        // context should exist.
        host.loadChunk(3, 0, generating -> during.add(api.worldgen().prepared(Level.OVERWORLD, generating.getPos())));
        // Reads the first callback's result, which must hold a context.
        var prepared = during.getFirst().orElseThrow();
        assertTrue(prepared.capabilities().contains(WorldgenCapability.SUBTERRANEAN));
        assertTrue(prepared.availableChunks().contains(new ChunkPos(3, 0)));
        // Once generation is finished, the prepared context for the same chunk is gone.
        assertTrue(api.worldgen().prepared(Level.OVERWORLD, new ChunkPos(3, 0)).isEmpty());
    }
}
