/*
 * Checks location queries, publishing by another mod, coverage, structures, POIs and biome regions
 * against one world, started once in start and kept in static fields. Every test shares that host
 * and API, so changes made by one test stay for the tests after it. In particular,
 * poisAreLocatedAndRefreshedWhenABlockChanges adds a bell at (6, 69, 6), and
 * biomeRegionsFollowTheBiomes regenerates chunk (1, -1) as plains. TestWorld.query runs the common
 * queries, and camp builds the observations the test provider publishes.
 */
package dev.jalranor.wildtrack.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.location.VanillaBiomeRegions;
import dev.jalranor.wildtrack.api.location.VanillaPoiLocations;
import dev.jalranor.wildtrack.api.location.VanillaStructureLocations;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.ProviderCapability;
import dev.jalranor.wildtrack.api.provider.ProviderDescriptor;
import dev.jalranor.wildtrack.api.provider.ProviderId;
import dev.jalranor.wildtrack.api.query.LocationCoverageQuery;
import dev.jalranor.wildtrack.api.query.LocationCoverageStatus;
import dev.jalranor.wildtrack.api.query.LocationQuery;
import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.api.spatial.RadiusGeometry;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3 to 8: queries, another mod's locations, coverage, structures, POIs and biome regions. */
class LocationJobsTest {
    private static ExampleHost host;
    private static WildTrackApi api;

    @BeforeAll
    static void start() throws Exception {
        // No policy or listener is registered here; the callback ignores the API.
        host = TestWorld.start(ignored -> {});
        api = WildTrackApi.get();
    }

    @Test
    void queriesSelectByTypeTagProviderDistanceAndBox() {
        var structure = TestWorld.query(host, LocationSelector.type(VanillaStructureLocations.STRUCTURE));
        assertEquals(1, structure.size());
        // Selecting by the structure tag returns exactly the list that selecting by type returns.
        assertEquals(structure, TestWorld.query(host, LocationSelector.tag(VanillaStructureLocations.STRUCTURE_TAG)));
        // The structure provider yields three locations, matching the one village plus the two
        // pieces checked in theVillageAndItsPiecesAreLocated.
        assertEquals(3, TestWorld.query(host, new LocationSelector(Set.of(),
                Set.of(VanillaStructureLocations.PROVIDER), Set.of())).size());
        assertEquals(structure.getFirst(), api.locations().findById(host.level(), structure.getFirst().id()).orElseThrow());
        // Within 8 blocks of the bell lies the POI alone; the box around the village finds no POI.
        var near = api.locations().query(host.level(), LocationQuery.builder()
                .origin(Vec3.atCenterOf(ExampleHost.BELL)).within(8, DistanceMetric.EUCLIDEAN_3D).build()).locations();
        assertEquals(List.of(VanillaPoiLocations.POI), near.stream().map(LocationSnapshot::type)
                .filter(type -> !type.value().getPath().contains("region")).toList());
        // The box x 10..16, z 0..16 overlaps both village pieces, at x 2..12 and 12..21. It misses
        // the bell at x -10, z 20 and the bell another test places at x 6.
        var box = api.locations().query(host.level(), LocationQuery.builder()
                .intersecting(new AABB(10, 60, 0, 16, 80, 16)).build()).locations();
        assertTrue(box.containsAll(structure));
        assertTrue(box.stream().noneMatch(location -> location.type().equals(VanillaPoiLocations.POI)));
    }

    @Test
    void anotherModPublishesMergesRemovesAndInvalidatesItsLocations() {
        var provider = new ProviderId(Identifier.fromNamespaceAndPath("test", "camps"));
        var publisher = api.providers().register(new ProviderDescriptor(provider, 1,
                Set.of(ProviderCapability.PUBLISH_LOCATIONS)));
        var first = camp("first", new BlockPos(0, 70, 0));
        var second = camp("second", new BlockPos(4, 70, 4));
        publisher.upsert(first);
        publisher.upsert(second);
        var mine = new LocationSelector(Set.of(), Set.of(provider), Set.of());
        assertEquals(2, TestWorld.query(host, mine).size());
        // Merging second into first leaves one listed location, and a lookup by second's id now
        // answers first.
        publisher.merge(first, Set.of(second.id()));
        assertEquals(List.of(first.id()), TestWorld.query(host, mine).stream().map(LocationSnapshot::id).toList());
        assertEquals(first.id(), api.locations().findById(host.level(), second.id()).orElseThrow().id());
        // Invalidation hides the location from queries, yet findById still returns it with
        // INVALIDATED completeness.
        publisher.invalidate(first.id());
        assertTrue(TestWorld.query(host, mine).isEmpty());
        assertEquals(Completeness.INVALIDATED, api.locations().findById(host.level(), first.id()).orElseThrow()
                .geometry().completeness());
        // remove answers true when something was removed and false on the repeat.
        assertTrue(publisher.remove(first.id()));
        assertTrue(api.locations().findById(host.level(), first.id()).isEmpty());
        assertFalse(publisher.remove(first.id()));
    }

    @Test
    void coverageReportsLoadedAndMissingChunks() {
        var loaded = api.locations().observeAvailable(host.level(),
                new LocationCoverageQuery(VanillaStructureLocations.PROVIDER, -2, -2, 2, 2, 100, 100));
        assertEquals(LocationCoverageStatus.AVAILABLE, loaded.status());
        assertEquals(25, loaded.examinedChunks());
        assertEquals(0, loaded.unavailableChunks());
        var beyond = api.locations().observeAvailable(host.level(),
                new LocationCoverageQuery(VanillaStructureLocations.PROVIDER, 2, 0, 3, 0, 100, 100));
        assertEquals(1, beyond.unavailableChunks());
        // Lowering the first trailing limit from 100 to 4, fewer than the 25 chunks, ends the scan
        // with BUDGET_EXHAUSTED.
        assertEquals(LocationCoverageStatus.BUDGET_EXHAUSTED, api.locations().observeAvailable(host.level(),
                new LocationCoverageQuery(VanillaStructureLocations.PROVIDER, -2, -2, 2, 2, 4, 100)).status());
    }

    @Test
    void theVillageAndItsPiecesAreLocated() {
        var village = TestWorld.query(host, LocationSelector.type(VanillaStructureLocations.STRUCTURE)).getFirst();
        // STRUCTURE_ID holds the registry name. The tags include the village tag given when
        // ExampleHost registers the structure.
        assertEquals(Optional.of("minecraft:village"), village.metadata().get(VanillaStructureLocations.STRUCTURE_ID));
        assertTrue(village.tags().contains(Identifier.withDefaultNamespace("village")));
        var pieces = TestWorld.query(host, LocationSelector.type(VanillaStructureLocations.PIECE));
        assertEquals(2, pieces.size());
        // The second piece reaches into chunk (1, 0): x 12..21, with exclusive maxima.
        assertTrue(pieces.stream().anyMatch(piece -> piece.geometry().envelope().equals(new AABB(12, 60, 4, 22, 71, 10))));
        // START_BOUNDS is the union of both piece boxes with exclusive maxima: x 2..21 becomes
        // 2..22, y 60..72 becomes 60..73, and z 2..12 becomes 2..13.
        assertEquals(Optional.of(new AABB(2, 60, 2, 22, 73, 13)), village.metadata().get(VanillaStructureLocations.START_BOUNDS));
    }

    @Test
    void poisAreLocatedAndRefreshedWhenABlockChanges() {
        var bell = TestWorld.query(host, LocationSelector.type(VanillaPoiLocations.POI));
        // Before any placement the only POI is ExampleHost.BELL, and its meeting type is recorded
        // in the metadata.
        assertEquals(List.of(ExampleHost.BELL), bell.stream().map(LocationSnapshot::anchor).toList());
        assertEquals(Optional.of("minecraft:meeting"), bell.getFirst().metadata().get(VanillaPoiLocations.POI_TYPE));
        var placed = new BlockPos(6, ExampleHost.surfaceY(6, 6) + 1, 6);
        host.placeBell(placed);
        // The query runs after twenty ticks. The anchors are compared as a set, so their order
        // does not matter.
        host.tick(20);
        assertEquals(Set.of(ExampleHost.BELL, placed), TestWorld.query(host, LocationSelector.type(VanillaPoiLocations.POI))
                .stream().map(LocationSnapshot::anchor).collect(java.util.stream.Collectors.toSet()));
    }

    @Test
    void biomeRegionsFollowTheBiomes() {
        var regions = TestWorld.query(host, new LocationSelector(Set.of(), Set.of(VanillaBiomeRegions.PROVIDER), Set.of()));
        // Regions come from the biome provider and are told apart by their BIOME_ID metadata.
        var river = regions.stream().filter(region -> region.metadata().get(VanillaBiomeRegions.BIOME_ID)
                .equals(Optional.of("minecraft:river"))).toList();
        assertEquals(1, river.size());
        // The river cells lie at x 16..27 across all five chunk rows, the lowest on the water's top block at y 62.
        var bounds = river.getFirst().geometry().envelope();
        // z -32..48 spans chunk rows -2..2 with an exclusive maximum. x stays within the river
        // cells at 16..27.
        assertTrue(bounds.minX >= 16 && bounds.maxX <= 28 && bounds.minZ == -32 && bounds.maxZ == 48, bounds::toString);
        assertEquals(62.0, bounds.minY);
        assertTrue(river.getFirst().tags().contains(Identifier.withDefaultNamespace("is_river")));
        assertTrue(regions.stream().anyMatch(region -> region.metadata().get(VanillaBiomeRegions.BIOME_ID)
                .equals(Optional.of("minecraft:forest"))));
        // Chunk (1, -1) turned to plains splits the river: chunk (1, -2), whose seed cell names the
        // region, keeps its id alone, and the three rows south get an id of their own.
        host.level().unloadChunk(new ChunkPos(1, -1));
        host.loadChunk(1, -1, generating -> {
            for (int quartY = ExampleHost.MIN_Y >> 2; quartY < (ExampleHost.MIN_Y + ExampleHost.HEIGHT) >> 2; quartY++) {
                for (int quart = 0; quart < 12; quart++) {
                    // In chunk (1, -1), quartX 0..2 are the river cells at x 16, 20 and 24, and
                    // quartX 3 is plains at x 28. Copying quartX 3 over quartX 0..2 at every
                    // height makes the whole chunk plains. quart % 3 and quart / 3 walk those 3 ×
                    // 4 cells per height.
                    generating.setBiome(quart % 3, quartY, quart / 3, generating.getNoiseBiome(3, quartY, quart / 3));
                }
            }
        });
        // The region is looked up again only after forty ticks.
        host.tick(40);
        var north = api.locations().findById(host.level(), river.getFirst().id()).orElseThrow();
        assertEquals(river.getFirst().id(), north.id());
        // The northern part ends at the edge of chunk row -2, z -16 exclusive, and it keeps the
        // original id.
        assertEquals(-16.0, north.geometry().envelope().maxZ);
        // Chunk rows 0 to 2 form a second region of the same type.
        assertEquals(2, TestWorld.query(host, LocationSelector.type(river.getFirst().type())).size());
    }

    private static LocationObservation camp(String name, BlockPos anchor) {
        // Each camp is a certain, complete sphere of radius 3 around the centre of its anchor
        // block. It has no tags and no metadata.
        return new LocationObservation(new LocationId(Identifier.fromNamespaceAndPath("test", name)),
                new LocationTypeId(Identifier.fromNamespaceAndPath("test", "camp")), Level.OVERWORLD, anchor,
                Optional.of(anchor), RadiusGeometry.sphere(Vec3.atCenterOf(anchor), 3, Completeness.COMPLETE,
                Confidence.certain()), Set.of(), MetadataMap.empty());
    }
}
