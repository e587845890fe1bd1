/*
 * Runs the subterranean and chunk-analysis parts of the API against one server, which is started
 * once for the whole class. Before the server starts, a custom analyzer is registered. The tests
 * then read what that analyzer published, request and renew a runtime lease for a chunk with no
 * player near it, and profile a cave around a joined player while block edits force rescans. The
 * static host and api are shared, and the tests run in method-name order: the lease test needs a
 * world with no player, and the top-block test reuses the player and edits left by the cave test.
 * tickUntil advances the server one tick at a time until a condition holds, and rescanned uses it
 * to wait for a profile revision above a given one.
 */
package dev.jalranor.wildtrack.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.observation.AnalysisComplexity;
import dev.jalranor.wildtrack.api.observation.AnalysisProfile;
import dev.jalranor.wildtrack.api.observation.ChunkAnalysisProvider;
import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;
import dev.jalranor.wildtrack.api.observation.ObservationOutput;
import dev.jalranor.wildtrack.api.observation.ObservationStage;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.ProviderCapability;
import dev.jalranor.wildtrack.api.provider.ProviderDescriptor;
import dev.jalranor.wildtrack.api.provider.ProviderId;
import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.runtime.RuntimeObservationDemand;
import dev.jalranor.wildtrack.api.spatial.BoxGeometry;
import dev.jalranor.wildtrack.api.subterranean.EntranceProximityQuery;
import dev.jalranor.wildtrack.api.subterranean.HorizontalFace;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQuery;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanRegionQuery;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanScanPhase;
import dev.jalranor.wildtrack.api.surface.SurfaceQuery;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 20 to 25: analyzers, runtime leases, block changes, and the subterranean profiles, regions and entrances. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the lease test runs before a player joins
class SubterraneanJobsTest {
    /**
     * Id of the test analyzer. It is also the provider filter in the location query and the
     * location type of everything the analyzer publishes.
     */
    private static final ProviderId WATER = new ProviderId(Identifier.fromNamespaceAndPath("test", "water"));
    /**
     * Chunk z -1 covers block z -16..-1, so the pocket's z range of -14..-4 lies inside this
     * chunk.
     */
    private static final ChunkPos CAVE = new ChunkPos(0, -1);
    /**
     * Set once in start and shared by every test, so world edits made by one test stay visible to
     * the later ones.
     */
    private static ExampleHost host;
    private static WildTrackApi api;

    @BeforeAll
    static void start() throws Exception {
        // TestWorld.start runs this setup before the server starts, so the analyzer already sees
        // the first load of the chunks around spawn.
        host = TestWorld.start(mod -> mod.analyzers().register(new ProviderDescriptor(WATER, 1,
                Set.of(ProviderCapability.PUBLISH_LOCATIONS, ProviderCapability.LOADED_CHUNK_ANALYSIS)), new WaterAnalyzer()));
        api = WildTrackApi.get();
    }

    @Test
    void anAnalyzerPublishesWhatItFindsInEachLoadedChunk() {
        // Selects by the WATER provider alone; the other two sets are empty.
        var found = TestWorld.query(host, new LocationSelector(Set.of(), Set.of(WATER), Set.of()));
        assertEquals(5, found.size());
        // Block x 16 is local column 0 of chunks with chunk x 1. With the 5x5 chunks around spawn
        // loaded, that column holds five chunks, and the analyzer publishes at most one
        // observation for each.
        assertTrue(found.stream().allMatch(location -> location.anchor().getX() == 16));
    }

    @Test
    void aLeaseDemandsScansWhereNoPlayerIs() {
        // No player has joined yet, so nothing has scanned this chunk, and the first assertion
        // expects no profile.
        var far = new ChunkPos(-2, 2);
        var query = new SubterraneanQuery(Level.OVERWORLD, far);
        assertTrue(api.subterranean().query(query).profile().isEmpty());
        // The lease's expiry is its start tick plus 600, which the renewal check below relies on.
        var lease = api.runtimeObservations().request(RuntimeObservationDemand.subterranean(
                Identifier.fromNamespaceAndPath("test", "lease"), Level.OVERWORLD, far, 0, 600));
        // tickUntil returns how many ticks it ran, and that count is the time that has passed
        // since the lease began.
        int ticks = tickUntil(() -> api.subterranean().query(query).profile().isPresent());
        // A renewal runs from the current tick, not from the old expiry.
        var renewed = api.runtimeObservations().renew(lease.id(), 100).orElseThrow();
        // If the lease began at tick 1000 and 37 ticks passed, the old expiry is 1600 and the
        // renewed one is 1000 + 37 + 100 = 1137.
        assertEquals(lease.expiresAtTick() - 600 + ticks + 100, renewed.expiresAtTick());
        // The first cancel succeeds and removes the lease, so the lookup is empty and a second
        // cancel reports false.
        assertTrue(api.runtimeObservations().cancel(lease.id()));
        assertTrue(api.runtimeObservations().lease(lease.id()).isEmpty());
        assertFalse(api.runtimeObservations().cancel(lease.id()));
    }

    @Test
    void theCaveIsProfiledAroundAPlayerAndBlockChangesRefreshIt() {
        var query = new SubterraneanQuery(Level.OVERWORLD, CAVE);
        // The player stands at block (8, -8), inside the CAVE chunk, which brings that chunk and
        // its east neighbour into scanning.
        host.join(TestWorld.PLAYER, new Vec3(8, 80, -8));
        var east = new SubterraneanQuery(Level.OVERWORLD, new ChunkPos(1, -1));
        // Both profiles must exist before the checks, because the connectivity and region checks
        // read the east chunk too.
        tickUntil(() -> api.subterranean().query(east).profile().isPresent() && api.subterranean().query(query).profile().isPresent());
        // Job 23: the pocket x 2..15, y 30..38, z -14..-4 of this chunk, open to the sky and to the
        // east; below the shaft (x 7..8, z -9..-8) the surface is the cave floor, so those cells
        // are not underground.
        var profile = api.subterranean().query(query).profile().orElseThrow();
        assertEquals(SubterraneanScanPhase.AVAILABLE, api.subterranean().scanProgress(query).phase());
        // The pocket is 14 wide (x 2..15), 9 tall (y 30..38) and 11 deep (z -14..-4), which is
        // 1386 cells. Taking away the 2x2 shaft columns over 9 levels (36 cells) leaves 1350.
        assertEquals(14 * 9 * 11 - 2 * 9 * 2, profile.largestVoidBlocks());
        assertEquals(1, profile.surfaceConnectedComponents());
        var connectivity = api.subterranean().connectivity(query).orElseThrow();
        // The pocket reaches x 15, the chunk's east edge, over its full 9 by 11 cross-section,
        // giving 99 cells. It starts at x 2, so it never touches the west face.
        assertEquals(9 * 11, connectivity.overlappingCells().get(HorizontalFace.EAST));
        assertEquals(0, connectivity.overlappingCells().get(HorizontalFace.WEST));
        // Job 24: one void across both chunks, x 2..19.
        var region = api.subterranean().region(new SubterraneanRegionQuery(Level.OVERWORLD, CAVE, 9)).orElseThrow();
        assertTrue(region.chunks().containsAll(Set.of(CAVE, east.chunkPosition())));
        // Across both chunks the void spans x 2..19, 18 columns: 18 * 9 * 11 = 1782, minus the 36
        // shaft cells, gives 1746.
        assertTrue(region.crossChunkVoidComponents().stream().anyMatch(component -> component.blocks() == 18 * 9 * 11 - 2 * 9 * 2
                && component.chunks().size() == 2 && component.surfaceConnected()), region::toString);
        // Job 25: the shaft at x 7..8, z -9..-8 is the nearest way in.
        var entrance = api.subterranean().nearestEntrance(new EntranceProximityQuery(Level.OVERWORLD, 0, -20, 32))
                .nearest().orElseThrow();
        // The shaft's centre is (7.5, -8.5), the middle of columns 7..8 and -9..-8; the check
        // allows 2 blocks either way.
        assertTrue(Math.abs(entrance.blockX() - 7.5) <= 2 && Math.abs(entrance.blockZ() + 8.5) <= 2, entrance::toString);
        // Job 22: breaking stone under the surface moves the revision and the chunk is scanned again;
        // a block placed on the surface shows in the surface profile.
        for (int y = 20; y < 30; y++) {
            host.setBlock(new BlockPos(3, y, -4), Blocks.AIR.defaultBlockState());
        }
        // The WORLD_SURFACE height is the first free y above the top block, so sand set there
        // becomes the new top material.
        var surfaceY = host.level().getChunkSource().getChunkNow(0, -1).getHeight(Heightmap.Types.WORLD_SURFACE, 12, -12);
        host.setBlock(new BlockPos(12, surfaceY, -12), Blocks.SAND.defaultBlockState());
        // Waits on the revision rather than on presence, because the old profile is still present
        // until the rescan replaces it.
        tickUntil(() -> api.subterranean().query(query).profile().filter(next -> next.revision() > profile.revision()).isPresent());
        var rescanned = api.subterranean().query(query).profile().orElseThrow();
        // Both edits together raise the revision by exactly one.
        assertEquals(profile.revision() + 1, rescanned.revision());
        assertEquals(profile.undergroundAirBlocks() + 10, rescanned.undergroundAirBlocks());
        assertEquals(Identifier.withDefaultNamespace("sand"), api.surface().query(new SurfaceQuery(Level.OVERWORLD, 12, -12, 1))
                .profile().orElseThrow().center().topMaterial().blockId());
    }

    @Test
    void theTopBlockClosesTheCaveAndAShaftDugThroughItOpensIt() { // after the cave test, with its player there
        var query = new SubterraneanQuery(Level.OVERWORLD, CAVE);
        var around = new EntranceProximityQuery(Level.OVERWORLD, 8, -8, 32);
        // A hole right under the grass, sealed on every side, is no way in; stone on top caps the shaft.
        host.setBlock(new BlockPos(12, ExampleHost.surfaceY(12, -1) - 1, -1), Blocks.AIR.defaultBlockState());
        for (int x = 7; x <= 8; x++) {
            for (int z = -9; z <= -8; z++) {
                host.setBlock(new BlockPos(x, ExampleHost.surfaceY(x, z), z), Blocks.STONE.defaultBlockState());
            }
        }
        // The four capping blocks and the sealed hole all lie in the CAVE chunk, so waiting for a
        // revision past the current one sees every edit above.
        var capped = rescanned(query, api.subterranean().query(query).profile().orElseThrow().revision());
        assertEquals(0, capped.surfaceConnectedComponents());
        assertTrue(api.subterranean().nearestEntrance(around).nearest().isEmpty());
        // Dug down from the grass at (13, -6) into the pocket, a shaft opens the cave; capped, it closes again.
        for (int y = ExampleHost.surfaceY(13, -6); y > 38; y--) {
            host.setBlock(new BlockPos(13, y, -6), Blocks.AIR.defaultBlockState());
        }
        assertEquals(1, rescanned(query, capped.revision()).surfaceConnectedComponents());
        var entrance = api.subterranean().nearestEntrance(around).nearest().orElseThrow();
        assertTrue(Math.abs(entrance.blockX() - 13.5) <= 2 && Math.abs(entrance.blockZ() + 5.5) <= 2, entrance::toString);
        host.setBlock(new BlockPos(13, ExampleHost.surfaceY(13, -6), -6), Blocks.STONE.defaultBlockState());
        // The dig is expected to have produced revision capped + 1, so this waits for the rescan
        // that follows the new cap.
        assertEquals(0, rescanned(query, capped.revision() + 1).surfaceConnectedComponents());
        assertTrue(api.subterranean().nearestEntrance(around).nearest().isEmpty());
    }

    /**
     * Blocks until the chunk has a profile newer than revision, then returns that profile.
     */
    private static SubterraneanProfile rescanned(SubterraneanQuery query, long revision) {
        tickUntil(() -> api.subterranean().query(query).profile().filter(next -> next.revision() > revision).isPresent());
        return api.subterranean().query(query).profile().orElseThrow();
    }

    /**
     * The condition is checked before each tick, so the result is 0 when it already holds. Ticking
     * stops after 1000 ticks.
     */
    private static int tickUntil(java.util.function.BooleanSupplier done) {
        int ticks = 0;
        for (; ticks < 1_000 && !done.getAsBoolean(); ticks++) {
            host.tick(1);
        }
        // Fails the test if the condition still does not hold after the cap.
        assertTrue(done.getAsBoolean(), "within 1000 ticks");
        return ticks;
    }

    /** Publishes the first river column on the surface of each chunk. */
    private static final class WaterAnalyzer implements ChunkAnalysisProvider {
        @Override
        public ProviderId id() {
            return WATER;
        }

        @Override
        public AnalysisProfile profile() {
            // The analysis runs at the SURFACE stage with LIGHT complexity.
            return new AnalysisProfile(ObservationStage.SURFACE, AnalysisComplexity.LIGHT, false, true, true);
        }

        @Override
        public void analyze(ChunkObservationSnapshot snapshot, ObservationOutput output) {
            // Scans the 16 columns along local row z 8 and stops at the first river column.
            for (int x = 0; x < 16; x++) {
                int y = snapshot.height(Heightmap.Types.WORLD_SURFACE, x, 8);
                // Matches the biome path "river" whatever its namespace. orElseThrow assumes the
                // biome holder carries a key.
                if (snapshot.biome(x, y, 8).unwrapKey().orElseThrow().identifier().getPath().equals("river")) {
                    // Converts local column x and row 8 to world coordinates by adding the chunk's
                    // minimum block x and z.
                    var anchor = new BlockPos(snapshot.chunkPosition().getMinBlockX() + x, y, snapshot.chunkPosition().getMinBlockZ() + 8);
                    // The id encodes the chunk position, so each chunk's observation gets its own
                    // location. The geometry is the one-block box at the anchor.
                    output.publish(new LocationObservation(new LocationId(Identifier.fromNamespaceAndPath("test",
                            "water/" + snapshot.chunkPosition().x() + "/" + snapshot.chunkPosition().z())),
                            new LocationTypeId(WATER.value()), snapshot.dimension(), anchor, Optional.of(anchor),
                            new BoxGeometry(new AABB(anchor.getX(), anchor.getY(), anchor.getZ(), anchor.getX() + 1, anchor.getY() + 1, anchor.getZ() + 1), Completeness.COMPLETE, Confidence.certain()), Set.of(), MetadataMap.empty()));
                    // Returning here limits each analysis to one observation per chunk.
                    return;
                }
            }
        }
    }
}
