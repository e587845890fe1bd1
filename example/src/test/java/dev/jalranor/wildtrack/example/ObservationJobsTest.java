/*
 * Runs the observation services against one shared test world: a water channel, a hill, a few log
 * columns and whatever extra chunks each test loads. A classifier that always answers MEADOW at
 * 0.25 is registered when the world starts, so classification results can be checked for it. The
 * tests share the host and the api, and some load, dam or rewrite chunks. The dammed chunk is
 * restored at the end of its test, but chunks (6, -6) and (8..9, 8..9) stay loaded once a test has
 * loaded them.
 */
package dev.jalranor.wildtrack.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassification;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationQuery;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassifier;
import dev.jalranor.wildtrack.api.classification.EnvironmentRegions;
import dev.jalranor.wildtrack.api.classification.StandardEnvironmentTypes;
import dev.jalranor.wildtrack.api.classification.WatercourseQueryStatus;
import dev.jalranor.wildtrack.api.classification.WatercourseRegionQuery;
import dev.jalranor.wildtrack.api.environment.EnvironmentQuery;
import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.location.VanillaBiomeRegions;
import dev.jalranor.wildtrack.api.query.BlockSearchQuery;
import dev.jalranor.wildtrack.api.query.BlockSearchStatus;
import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.storage.StorageDataCodec;
import dev.jalranor.wildtrack.api.storage.StorageDataKey;
import dev.jalranor.wildtrack.api.surface.SurfaceQuery;
import dev.jalranor.wildtrack.api.terrain.TerrainQuery;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryStatus;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12 to 19: block search, stored data codecs, terrain, environment, surface, classification, regions, watercourses. */
class ObservationJobsTest {
    /**
     * The terrain tests read this heightmap, which skips leaves, so a forest column reports its
     * ground rather than its canopy.
     */
    private static final Heightmap.Types GROUND = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
    /**
     * Serves as the classifier's id and as the classifierId on its one answer, which is how
     * confidences() recognises that answer in a result.
     */
    private static final Identifier ALWAYS = Identifier.fromNamespaceAndPath("test", "always");
    /**
     * Set once in start() and shared by every test, so world changes made by one test are seen by
     * the tests that run after it.
     */
    private static ExampleHost host;
    private static WildTrackApi api;

    @BeforeAll
    static void start() throws Exception {
        // The classifier goes in through the registration hook that TestWorld.start takes, and
        // start returns the running host.
        host = TestWorld.start(mod -> mod.environmentClassifiers().register(new EnvironmentClassifier() {
            @Override
            public Identifier id() {
                return ALWAYS;
            }

            @Override
            public List<EnvironmentClassification> classify(dev.jalranor.wildtrack.api.classification.EnvironmentClassificationContext context) {
                // The answer ignores the context, so every classified column gets a MEADOW entry
                // at 0.25 from this classifier.
                return List.of(new EnvironmentClassification(ALWAYS, StandardEnvironmentTypes.MEADOW, OptionalDouble.of(0.25),
                        "always", Map.of()));
            }
        }));
        api = WildTrackApi.get();
    }

    @Test
    void blockSearchFindsTheFirstLogInYThenXThenZOrder() {
        // The four candidates are the block one above the surface at x -11 or -4 and z 3 or 10.
        // Ordering by Y, then X, then Z picks the one the search should meet first. For example,
        // if two candidates share the lowest Y, the one at x -11 wins.
        var expected = Stream.of(-11, -4).flatMap(x -> Stream.of(3, 10).map(z -> new BlockPos(x, ExampleHost.surfaceY(x, z) + 1, z)))
                .min(Comparator.comparingInt(BlockPos::getY).thenComparingInt(BlockPos::getX).thenComparingInt(BlockPos::getZ))
                .orElseThrow();
        // The box runs from x -16 to -1, y 55 to 80 and z 0 to 15, which is chunk (-1, 0), and
        // both limits are large enough for the search to end COMPLETE.
        var found = api.blockSearch().findFirst(host.level(), new BlockSearchQuery(new BlockPos(-16, 55, 0),
                new BlockPos(-1, 80, 15), (view, position) -> view.is(position, Blocks.OAK_LOG), 100_000, 100_000));
        assertEquals(BlockSearchStatus.COMPLETE, found.status());
        assertEquals(expected, found.match().orElseThrow());
        // With the first limit at 0 the search examines no position at all and reports
        // BUDGET_EXHAUSTED rather than COMPLETE with no match.
        var none = api.blockSearch().findFirst(host.level(), new BlockSearchQuery(new BlockPos(-16, 55, 0),
                new BlockPos(-1, 80, 15), (view, position) -> view.is(position, Blocks.OAK_LOG), 0, 100));
        assertEquals(BlockSearchStatus.BUDGET_EXHAUSTED, none.status());
        assertEquals(0, none.examinedPositions());
        // x 40..50 lies in chunk columns 2 and 3, and the search there is expected to report
        // INCOMPLETE rather than COMPLETE with no match.
        var unloaded = api.blockSearch().findFirst(host.level(), new BlockSearchQuery(new BlockPos(40, 60, 0),
                new BlockPos(50, 60, 0), (view, position) -> view.is(position, Blocks.OAK_LOG), 100, 100));
        assertEquals(BlockSearchStatus.INCOMPLETE, unloaded.status());
    }

    @Test
    void anotherModsStoredDataRoundTripsThroughItsCodec() {
        var key = new StorageDataKey<>(Identifier.fromNamespaceAndPath("test", "note"), String.class);
        // The key is registered at version 2 with a size limit of 24. The 17-byte note fits under
        // it, and the 36-byte note at the end of the test is refused.
        api.storageData().register(key, 2, new StorageDataCodec<String>() {
            @Override
            public byte[] encode(String value) {
                return value.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String decode(int version, byte[] bytes) {
                // The version is ignored because the only payloads decoded here were written at
                // version 2.
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }, 24);
        // The payload carries the registered version, as the next assertion checks.
        var payload = api.storageData().encode(key, "camp by the river");
        assertEquals(2, payload.version());
        assertEquals("camp by the river", api.storageData().decode(key, payload));
        // The registration can also be found by the key's identifier alone.
        assertTrue(api.storageData().find(key.id()).isPresent());
        assertThrows(IllegalArgumentException.class, () -> api.storageData().encode(key, "a note longer than twenty-four bytes"));
    }

    @Test
    void terrainProfilesTheLoadedSurface() {
        // The radius of 2 around the hill at (8, 8) reaches ground of differing heights, so the
        // slope comes out above zero.
        var hill = api.terrain().query(new TerrainQuery(Level.OVERWORLD, 8, 8, 2, GROUND)).profile().orElseThrow();
        assertEquals(ExampleHost.surfaceY(8, 8), hill.surfaceY());
        assertTrue(hill.slopeDegrees() > 0.0);
        // The bank west of the channel is flat at 62, and so is the water beside it.
        var bank = api.terrain().query(new TerrainQuery(Level.OVERWORLD, 19, 0, 1, GROUND)).profile().orElseThrow();
        assertEquals(62, bank.surfaceY());
        assertEquals(0.0, bank.slopeDegrees());
        // Column x 200 has no loaded terrain, so only the status is read: a
        // profile().orElseThrow() would throw there.
        assertEquals(TerrainQueryStatus.INSUFFICIENT_DATA,
                api.terrain().query(new TerrainQuery(Level.OVERWORLD, 200, 0, 2, GROUND)).status());
    }

    @Test
    void environmentReportsBiomeTagsAndBoundary() {
        // Every sample around (21, 0) is river, so no boundary is measured.
        var river = api.environment().query(new EnvironmentQuery(Level.OVERWORLD, 21, 0, 1)).profile().orElseThrow();
        assertEquals(Identifier.withDefaultNamespace("river"), river.biomeId());
        assertTrue(river.hasBiomeTag(Identifier.withDefaultNamespace("is_river")));
        assertEquals(0.0, river.biomeBoundaryStrength());
        // A radius of 4 around x 15 spans the chunk line at x 16, so plains and river are both
        // observed and the spot counts as a boundary.
        var edge = api.environment().query(new EnvironmentQuery(Level.OVERWORLD, 15, 0, 4)).profile().orElseThrow();
        assertTrue(edge.observedBiomes().containsAll(List.of(Identifier.withDefaultNamespace("plains"),
                Identifier.withDefaultNamespace("river"))));
        assertTrue(edge.isBiomeBoundary());
    }

    @Test
    void surfaceReportsWaterCanopyAndWood() {
        // Every sampled column in the channel is water, so water coverage is 1.0, and canopy is
        // 0.0, as the last assertion checks.
        var channel = api.surface().query(new SurfaceQuery(Level.OVERWORLD, 21, 0, 1)).profile().orElseThrow();
        assertEquals(1.0, channel.waterCoverage());
        assertEquals(Identifier.withDefaultNamespace("water"), channel.center().topMaterial().blockId());
        // (-11, 3) is one of the log columns from the block search, and the radius of 2 takes in
        // the leaves around it.
        var forest = api.surface().query(new SurfaceQuery(Level.OVERWORLD, -11, 3, 2)).profile().orElseThrow();
        // Leaves cover the trunks, so the canopy is seen and no wood is exposed.
        assertEquals(1.0, forest.canopyCoverage());
        assertEquals(0.0, forest.woodCoverage());
        assertTrue(forest.observedBlockTags().containsAll(List.of(Identifier.withDefaultNamespace("leaves"),
                Identifier.withDefaultNamespace("logs"))));
        assertEquals(0.0, channel.canopyCoverage());
    }

    @Test
    void classificationSeesTheShoreAndRunsRegisteredClassifiers() {
        var shore = confidences(21, 0);
        // The supplier prints the whole map only when the assertion fails.
        assertTrue(shore.get(StandardEnvironmentTypes.COASTLINE) > 0.0 && shore.get(StandardEnvironmentTypes.WETLAND) > 0.0, shore::toString);
        var dry = confidences(8, 8);
        // A missing key would give null here, so this expects a COASTLINE entry with confidence 0
        // rather than no entry.
        assertEquals(0.0, dry.get(StandardEnvironmentTypes.COASTLINE));
        // A delta of 0.0 demands exactly 0.25, so no other classifier may answer MEADOW lower at
        // this column.
        assertEquals(0.25, dry.get(StandardEnvironmentTypes.MEADOW), 0.0, "the registered classifier's answer is among them");
    }

    /**
     * Classifies with radius 4 on the WORLD_SURFACE heightmap, which, unlike GROUND, counts
     * leaves. It first checks that the always-on classifier contributed, then keeps one confidence
     * per environment type, taking the lowest when several classifiers name the same type and
     * skipping answers that have no confidence. For example, MEADOW at 0.25 and at 0.6 is kept as
     * 0.25.
     */
    private static Map<Identifier, Double> confidences(int x, int z) {
        var result = api.classifications().classify(new EnvironmentClassificationQuery(Level.OVERWORLD, x, z, 4,
                Heightmap.Types.WORLD_SURFACE));
        assertTrue(result.classifications().stream().anyMatch(classification -> classification.classifierId().equals(ALWAYS)));
        var confidences = new java.util.HashMap<Identifier, Double>();
        result.classifications().forEach(classification -> classification.confidence().ifPresent(confidence ->
                confidences.merge(classification.environmentType(), confidence, Math::min)));
        return confidences;
    }

    @Test
    void environmentRegionsArePublishedAsLocations() {
        // Chunk (1, 0) covers x 16..31, which holds the channel.
        var cell = api.environmentRegions().cell(Level.OVERWORLD, new ChunkPos(1, 0));
        assertEquals(StandardEnvironmentTypes.RIVER, cell.environmentType().orElseThrow());
        var region = api.locations().findById(host.level(), cell.regionId().orElseThrow()).orElseThrow();
        assertEquals(EnvironmentRegions.PROVIDER, region.provider());
        // The channel's chunk column x 16..31, all five rows, is one region.
        var bounds = region.geometry().envelope();
        // The maximum bounds are exclusive edges: x 32 is 16 plus one chunk width, and z 48 closes
        // row 2.
        assertEquals(List.of(16.0, 32.0, -32.0, 48.0), List.of(bounds.minX, bounds.maxX, bounds.minZ, bounds.maxZ));
        // Damming chunk (1, -1) splits the region: chunk (1, -2), whose id it is, keeps it alone, and the
        // three rows south get an id of their own. Undamming it joins them again under that id.
        host.level().unloadChunk(new ChunkPos(1, -1));
        host.loadChunk(1, -1, generating -> {
            // Stone over x 20..23 and y 57..62 across the whole row, z -16..-1, blocks the channel
            // inside chunk (1, -1).
            for (int x = 20; x <= 23; x++) {
                for (int z = -16; z < 0; z++) {
                    for (int y = 57; y <= 62; y++) {
                        generating.setBlockState(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                    }
                }
            }
        });
        // The ticks let the reloaded chunk be captured and the regions rebuilt before they are
        // queried.
        host.tick(40);
        var north = api.locations().findById(host.level(), region.id()).orElseThrow();
        assertEquals(region.id(), north.id());
        // An envelope ending at z -16 covers only row -2, which runs z -32..-16.
        assertEquals(-16.0, north.geometry().envelope().maxZ);
        assertTrue(api.environmentRegions().cell(Level.OVERWORLD, new ChunkPos(1, 0)).regionId()
                .filter(south -> !south.equals(region.id())).isPresent());
        host.level().unloadChunk(new ChunkPos(1, -1));
        // An empty callback regenerates the chunk with its channel open again.
        host.loadChunk(1, -1, generating -> {});
        host.tick(40);
        assertEquals(bounds, api.locations().findById(host.level(), region.id()).orElseThrow().geometry().envelope());
    }

    @Test
    void aChunkLoadedAgainReplacesItsRegionCellsWithItsFirstCapture() {
        // Chunk (6, -6) is captured three times, unloaded, and loaded again with a canal along z -88
        // and a pillar up to y 100 on the biome sample at (102, -90).
        var chunk = new ChunkPos(6, -6);
        host.loadChunk(6, -6, generating -> {});
        // Two block changes, each followed by 20 ticks, come after the capture made on first load.
        for (int y = 90; y < 92; y++) {
            host.setBlock(new BlockPos(100, y, -90), Blocks.STONE.defaultBlockState());
            host.tick(20);
        }
        host.level().unloadChunk(chunk);
        // On reload, a water line runs along z -88 for the chunk's full width, x 96..111, and a
        // stone pillar rises at (102, -90) from just above the surface up to y 100.
        host.loadChunk(6, -6, generating -> {
            for (int x = 96; x < 112; x++) {
                generating.setBlockState(new BlockPos(x, ExampleHost.surfaceY(x, -88) + 1, -88), Blocks.WATER.defaultBlockState(), 2);
            }
            for (int y = ExampleHost.surfaceY(102, -90) + 1; y <= 100; y++) {
                generating.setBlockState(new BlockPos(102, y, -90), Blocks.STONE.defaultBlockState(), 2);
            }
        });
        host.tick(40);
        // A RIVER signal here means the cell reflects the reloaded chunk with its canal.
        assertTrue(api.environmentRegions().cell(Level.OVERWORLD, chunk).signals().stream()
                .anyMatch(signal -> signal.environmentType().equals(StandardEnvironmentTypes.RIVER)));
        // Anchors are mapped to chunks with >> 4, which rounds negative values down, so z -90
        // gives -6. This keeps the biome-region snapshots anchored in chunk (6, -6). Exactly one
        // should remain, and its top of 101 is the pillar's top block, y 100, plus one.
        var plains = TestWorld.query(host, new LocationSelector(Set.of(), Set.of(VanillaBiomeRegions.PROVIDER), Set.of())).stream()
                .filter(found -> found.anchor().getX() >> 4 == 6 && found.anchor().getZ() >> 4 == -6).toList();
        assertEquals(1, plains.size());
        assertEquals(101.0, plains.getFirst().geometry().envelope().maxY);
    }

    @Test
    void watercoursesFollowTheChannel() {
        var channel = api.watercourses().query(Level.OVERWORLD, new ChunkPos(1, 0));
        assertEquals(WatercourseQueryStatus.DETECTED, channel.status());
        // The channel spans x 20..23, four blocks, so the width must land within one block of 4.
        assertEquals(4.0, channel.fragment().orElseThrow().approximateWidthBlocks(), 1.0);
        // Chunk (-2, 0), x -32..-17, has no water.
        assertEquals(WatercourseQueryStatus.NO_WATERCOURSE, api.watercourses().query(Level.OVERWORLD, new ChunkPos(-2, 0)).status());
        // With a budget of 16, the region walks the channel's five chunk rows and stays in column
        // x 1.
        var region = api.watercourses().region(new WatercourseRegionQuery(Level.OVERWORLD, new ChunkPos(1, 0), 16)).region().orElseThrow();
        assertEquals(5, region.chunks().size());
        assertTrue(region.chunks().stream().allMatch(chunk -> chunk.x() == 1));
        // A canal ring around x 136..151, z 136..151 crosses the four chunks (8..9, 8..9) and
        // exactly fills a budget of four.
        for (int chunkX = 8; chunkX <= 9; chunkX++) {
            for (int chunkZ = 8; chunkZ <= 9; chunkZ++) {
                host.loadChunk(chunkX, chunkZ, generating -> {
                    // Each generating chunk receives the whole ring but writes only the columns
                    // that fall inside it. For example, (136, 151) belongs to chunk (136 >> 4, 151
                    // >> 4) = (8, 9). The span 136..151 fits exactly across chunks 8 and 9, which
                    // cover 128..143 and 144..159.
                    for (int i = 136; i <= 151; i++) {
                        for (int[] column : List.of(new int[] {i, 136}, new int[] {i, 151}, new int[] {136, i}, new int[] {151, i})) {
                            if (column[0] >> 4 == generating.getPos().x() && column[1] >> 4 == generating.getPos().z()) {
                                generating.setBlockState(new BlockPos(column[0], ExampleHost.surfaceY(column[0], column[1]) + 1,
                                        column[1]), Blocks.WATER.defaultBlockState(), 2);
                            }
                        }
                    }
                });
            }
        }
        host.tick(40);
        // The ring fills exactly four chunks, so a budget of 4 takes it all: the region is not
        // truncated and reports COMPLETE.
        var ring = api.watercourses().region(new WatercourseRegionQuery(Level.OVERWORLD, new ChunkPos(8, 8), 4)).region().orElseThrow();
        assertEquals(4, ring.chunks().size());
        assertFalse(ring.truncated());
        assertEquals(Completeness.COMPLETE, ring.completeness());
    }
}
