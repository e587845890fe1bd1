/*
 * Walks the mod through one scripted session and prints each step with an "[example]" prefix. It
 * first calls the mod's entrypoints through ExampleHost.startMod. It then registers a player
 * discovery policy and a worldgen capability request on the API. Next it drives an ExampleHost
 * server through chunk loading, a player walk, a bell placement, block breaking near the cave and
 * the generation of one more chunk. After stopping, it starts a second ExampleHost on the same
 * folder with no chunk loaded, and print reports what the mod answers there; the API object taken
 * after the first start serves both servers.
 */
package dev.jalranor.wildtrack.example;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.WildTrackClientApi;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicy;
import dev.jalranor.wildtrack.api.discovery.DiscoveryScope;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.VanillaPoiLocations;
import dev.jalranor.wildtrack.api.location.VanillaStructureLocations;
import dev.jalranor.wildtrack.api.query.LocationQuery;
import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQuery;
import dev.jalranor.wildtrack.api.worldgen.WorldgenCapability;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the mod in the stand-in host: starts it, loads a world around spawn, lets a player walk
 * across it, changes blocks, stops, and starts again on the same folder. Argument: the world folder.
 */
public final class Example {
    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-00000000beef");

    public static void main(String[] args) throws Exception {
        // Without an argument the world lives under run/world, relative to the working directory.
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        ExampleHost.startMod();
        WildTrackApi api = WildTrackApi.get();
        step("mod started; WildTrackApi.get() answers " + api.getClass().getSimpleName());
        try {
            // The mod may be started only once, so this call is expected to throw. Reaching the
            // next line is printed as a failure rather than ending the run.
            ExampleHost.startMod();
            step("a second start succeeded (it should not)");
        } catch (RuntimeException expected) {
            step("a second start fails: " + expected.getMessage());
        }
        // As another mod would: discover structures and POIs within 24 blocks.
        api.discoveryPolicies().register(new DiscoveryPolicy(Identifier.fromNamespaceAndPath("example", "nearby"),
                DiscoveryScope.PLAYER, new LocationSelector(Set.of(VanillaStructureLocations.STRUCTURE,
                VanillaPoiLocations.POI), Set.of(), Set.of()), 24.0, 32.0, DistanceMetric.HORIZONTAL, 0.0));
        // As a worldgen mod would, before generation starts: ask for automatic contexts.
        api.worldgen().requestAutomaticCapabilities(Identifier.fromNamespaceAndPath("example", "features"),
                EnumSet.of(WorldgenCapability.TERRAIN, WorldgenCapability.SURFACE));

        var host = new ExampleHost(world);
        host.start();
        step("server started on " + world);
        // Radius 2 loads chunks -2..2 on both axes, 5 × 5 = 25 chunks, which the message below
        // counts.
        host.loadAround(2);
        host.tick(20);
        step("loaded 25 chunks around spawn");
        var player = host.join(PLAYER, new Vec3(-24, 80, 24));
        step("player joined at (-24, 80, 24)");
        // The first leg, from (-24, 24) to (8, 8), is about 35.8 blocks and takes nine steps of
        // ten ticks each. The second leg, to (30, -24), is about 38.8 blocks and takes ten steps.
        host.walk(player, new Vec3(8, 80, 8));
        host.walk(player, new Vec3(30, 80, -24));
        step("player walked to (30, 80, -24)");
        print(host, api);
        step("client holds " + WildTrackClientApi.get().discoveries().snapshots().size() + " discoveries");

        // surfaceY(6, 6) is 68, so the bell stands on the grass at y 69.
        var bell = new BlockPos(6, ExampleHost.surfaceY(6, 6) + 1, 6);
        host.placeBell(bell);
        host.tick(20);
        step("placed a bell at " + bell.getX() + " " + bell.getY() + " " + bell.getZ());
        print(host, api);

        // Chunk (0, -1) holds part of the cave pocket that ExampleHost.terrain carves at y 30..38.
        var cave = new SubterraneanQuery(host.level().dimension(), new ChunkPos(0, -1));
        step("cave chunk (0, -1): " + api.subterranean().scanProgress(cave));
        // The column at x 3, z -4 lies in chunk (0, -1) under the pocket's footprint. The range y
        // 20..29 is the stone just beneath the pocket, so all ten changed blocks fall inside the
        // scanned chunk.
        for (int y = 20; y < 30; y++) {
            host.setBlock(new BlockPos(3, y, -4), Blocks.AIR.defaultBlockState());
        }
        step("broke ten blocks below the surface: " + api.subterranean().scanProgress(cave));
        host.tick(60);
        step("after 60 ticks: " + api.subterranean().scanProgress(cave));

        // Chunk (3, 0) lies outside the 5 × 5 loaded area. The callback runs inside its feature
        // step, while ExampleHost.loadChunk has put the chunk at STRUCTURE_REFERENCES but not yet
        // loaded it.
        host.loadChunk(3, 0, chunk -> step("while chunk (3, 0) generates its features, prepared answers: "
                + api.worldgen().prepared(host.level().dimension(), chunk.getPos()).isPresent()));
        step("after its features, prepared answers: "
                + api.worldgen().prepared(host.level().dimension(), new ChunkPos(3, 0)).isPresent());

        // ExampleHost.stop also fires the client disconnect event, so the client count printed
        // next is read after that event.
        host.stop();
        step("server stopped; client holds " + WildTrackClientApi.get().discoveries().snapshots().size()
                + " discoveries; saved: " + saved(world));

        // A new host on the same folder builds a fresh server and level. The mod is not started
        // again, and api still refers to the instance taken after the first start.
        var again = new ExampleHost(world);
        again.start();
        step("server started again on " + world + " with no chunk loaded");
        print(again, api);
        again.stop();
        step("server stopped");
    }

    private static void print(ExampleHost host, WildTrackApi api) {
        // The query asks for any type up to LocationQuery.MAX_LIMIT, so the per-type counts cover
        // at most that many locations.
        var all = api.locations().query(host.level(), LocationQuery.builder()
                .selector(LocationSelector.any()).limit(LocationQuery.MAX_LIMIT).build());
        // TreeMap keeps the type names sorted so the printed map has a stable order. merge with
        // Integer::sum adds one per location under its type.
        var byType = new java.util.TreeMap<String, Integer>();
        all.locations().forEach(location -> byType.merge(location.type().toString(), 1, Integer::sum));
        step("  known locations by type: " + byType);
        step("  player discoveries: " + api.discoveries().snapshots(DiscoverySubject.player(PLAYER)).stream()
                .map(location -> location.type().value().getPath()).sorted().toList());
    }

    private static String saved(Path world) throws java.io.IOException {
        // Files.walk visits the start folder and every subfolder, and it throws if data/wildtrack
        // does not exist. Only regular files are kept, each shown relative to the world folder,
        // sorted.
        try (Stream<Path> files = Files.walk(world.resolve("data").resolve("wildtrack"))) {
            return files.filter(Files::isRegularFile).map(file -> world.relativize(file).toString()).sorted().toList().toString();
        }
    }

    private static void step(String line) {
        System.out.println("[example] " + line);
    }
}
