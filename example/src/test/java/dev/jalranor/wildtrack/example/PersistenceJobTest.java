/*
 * Checks that what the mod found survives a full stop and restart of the same world. One test
 * starts a host with a structure discovery policy, walks it, and forces a region merge by loading
 * chunk (-4, 0) before chunk (-3, 0). It then stops the host and checks which stores were written
 * under data/wildtrack. A second host is started on the same world directory, and the test
 * verifies structures, the POI and the discovery before any chunk loads, then the merged region's
 * alias and the cave profiles after reloading.
 */
package dev.jalranor.wildtrack.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicy;
import dev.jalranor.wildtrack.api.discovery.DiscoveryScope;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.location.VanillaBiomeRegions;
import dev.jalranor.wildtrack.api.location.VanillaPoiLocations;
import dev.jalranor.wildtrack.api.location.VanillaStructureLocations;
import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQuery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** Job 11: what was found is saved on stop under data/wildtrack and restored on the next start. */
class PersistenceJobTest {
    @Test
    void structuresPoisDiscoveriesRegionsAndProfilesSurviveARestart() throws Exception {
        // Registers a player-scoped policy over structure locations, so the walk that follows
        // produces exactly one discovery.
        var host = TestWorld.start(api -> api.discoveryPolicies().register(new DiscoveryPolicy(
                Identifier.fromNamespaceAndPath("test", "all"), DiscoveryScope.PLAYER,
                LocationSelector.type(VanillaStructureLocations.STRUCTURE), 24, 32, DistanceMetric.HORIZONTAL, 0)));
        var api = WildTrackApi.get();
        TestWorld.walk(host);
        // The ids are kept as a set so they can be compared after the restart regardless of order.
        var structures = ids(TestWorld.query(host, new LocationSelector(Set.of(), Set.of(VanillaStructureLocations.PROVIDER), Set.of())));
        var poi = TestWorld.query(host, LocationSelector.type(VanillaPoiLocations.POI)).getFirst().id();
        var discovered = api.discoveries().snapshots(DiscoverySubject.player(TestWorld.PLAYER));
        assertEquals(1, discovered.size());
        // A forest chunk apart from the others makes a region of its own, which the chunk between
        // them then merges into the big forest region: the merged id becomes an alias.
        var forest = new LocationSelector(Set.of(), Set.of(VanillaBiomeRegions.PROVIDER), Set.of());
        host.loadChunk(-4, 0, chunk -> {});
        host.tick(40);
        var before = ids(TestWorld.query(host, forest));
        host.loadChunk(-3, 0, chunk -> {});
        host.tick(40);
        // Retired ids are those present before chunk (-3, 0) loaded and missing after it.
        var retired = before.stream().filter(id -> !ids(TestWorld.query(host, forest)).contains(id)).toList();
        assertEquals(1, retired.size(), "one region was merged away");
        // Stopping the host is what writes the stores that the next lines inspect.
        host.stop();
        Path data = host.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.DATA).resolve("wildtrack");
        var saved = sizes(data);
        // Each store name must prefix at least one saved file's relative path.
        for (var store : Set.of("structures", "pois", "discoveries", "environment", "biome_regions", "subterranean")) {
            assertTrue(saved.keySet().stream().anyMatch(file -> file.startsWith(store)), store + " in " + saved.keySet());
        }

        // The parent of the data directory is the world directory, so the new host reads the same
        // saved files.
        var again = new ExampleHost(host.server().getWorldPath(net.minecraft.world.level.storage.LevelResource.DATA).getParent());
        again.start();
        // Before any chunk loads: structures, the POI and the discovery are back.
        assertEquals(structures, ids(TestWorld.query(again, new LocationSelector(Set.of(), Set.of(VanillaStructureLocations.PROVIDER), Set.of()))));
        // The api fetched before the restart is used to query the new host.
        assertTrue(api.locations().findById(again.level(), poi).isPresent());
        assertEquals(ids(discovered), ids(api.discoveries().snapshots(DiscoverySubject.player(TestWorld.PLAYER))));
        assertTrue(api.discoveries().isDiscovered(DiscoverySubject.player(TestWorld.PLAYER), Level.OVERWORLD, discovered.getFirst().id()));
        // Loaded again, the same chunks give the same regions; the retired id resolves to the
        // region it was merged into, and the scanned cave profiles are taken from the store
        // instead of being written again.
        again.loadAround(2);
        again.loadChunk(-4, 0, chunk -> {});
        again.loadChunk(-3, 0, chunk -> {});
        // A player joins at (8, 80, -8), and the 100 ticks let the reloaded chunks be processed
        // before the queries.
        again.join(TestWorld.PLAYER, new net.minecraft.world.phys.Vec3(8, 80, -8));
        again.tick(100);
        var canonical = api.locations().findById(again.level(), retired.getFirst()).orElseThrow();
        assertNotEquals(retired.getFirst(), canonical.id());
        assertTrue(api.subterranean().query(new SubterraneanQuery(Level.OVERWORLD, new ChunkPos(0, -1))).profile().isPresent());
        // The subterranean files must keep the exact byte sizes they were saved with.
        var resaved = sizes(data);
        saved.keySet().stream().filter(file -> file.startsWith("subterranean")).forEach(file ->
                assertEquals(saved.get(file), resaved.get(file), file));
        again.stop();
    }

    /**
     * Collecting into a set ignores order and duplicate snapshots.
     */
    private static Set<LocationId> ids(java.util.List<LocationSnapshot> snapshots) {
        return snapshots.stream().map(LocationSnapshot::id).collect(Collectors.toSet());
    }

    /**
     * Files.walk also yields the root directory itself, which isRegularFile drops. The keys are
     * paths relative to the root, so the store-name prefix checks work, and try-with-resources
     * closes the walk stream.
     */
    private static Map<String, Long> sizes(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).collect(Collectors.toMap(
                    file -> root.relativize(file).toString(), file -> file.toFile().length()));
        }
    }
}
