package dev.jalranor.wildtrack.example;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.query.LocationQuery;
import dev.jalranor.wildtrack.api.query.LocationSelector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The mod as the game starts it, in the stand-in host: each test class runs in a JVM of its own,
 * starts the mod once through its entrypoints, and drives a server with the example's world.
 */
final class TestWorld {
    static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-0000000000aa");

    private TestWorld() {
    }

    /**
     * Starts the mod, lets setup act as another mod before the server starts, then starts a server
     * on a new folder with the 5x5 chunks around spawn loaded, and ticks until they are analysed.
     */
    static ExampleHost start(Consumer<WildTrackApi> setup) throws Exception {
        ExampleHost.startMod();
        setup.accept(WildTrackApi.get());
        return open(Files.createTempDirectory("wildtrack-world"));
    }

    static ExampleHost open(Path folder) {
        var host = new ExampleHost(folder);
        host.start();
        host.loadAround(2);
        host.tick(100);
        return host;
    }

    /** A player joins in the forest and walks past the bell, the village and the cave. */
    static ServerPlayer walk(ExampleHost host) {
        var player = host.join(PLAYER, new Vec3(-24, 80, 24));
        host.walk(player, new Vec3(8, 80, 8));
        host.walk(player, new Vec3(8, 80, -8));
        return player;
    }

    static List<LocationSnapshot> query(ExampleHost host, LocationSelector selector) {
        return WildTrackApi.get().locations().query(host.level(),
                LocationQuery.builder().selector(selector).limit(LocationQuery.MAX_LIMIT).build()).locations();
    }
}
