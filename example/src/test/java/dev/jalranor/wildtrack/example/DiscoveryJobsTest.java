/*
 * Runs one player walk through TestWorld and checks discovery end to end. It verifies that the API
 * is published only once and that a player discovery policy marks nearby locations and fires
 * events. It also checks that walking away fires LEAVE without forgetting the discovery, and that
 * the client copy follows the server through a reset payload, a rejoin and a server stop. The
 * policy and the listener are registered in the callback given to TestWorld.start, so both exist
 * before TestWorld.walk moves the player, and events collects every event for the later checks.
 */
package dev.jalranor.wildtrack.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.WildTrack;
import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.WildTrackClientApi;
import dev.jalranor.wildtrack.api.discovery.DiscoveryEvent;
import dev.jalranor.wildtrack.api.discovery.DiscoveryEventType;
import dev.jalranor.wildtrack.api.discovery.DiscoveryPolicy;
import dev.jalranor.wildtrack.api.discovery.DiscoveryScope;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;
import dev.jalranor.wildtrack.api.location.VanillaPoiLocations;
import dev.jalranor.wildtrack.api.location.VanillaStructureLocations;
import dev.jalranor.wildtrack.api.query.LocationSelector;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.client.WildTrackClient;
import dev.jalranor.wildtrack.internal.DefaultWildTrackApi;
import dev.jalranor.wildtrack.internal.network.DiscoveryResetPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 9 and 10: the start, the client, discoveries and their sync, in one walk. */
class DiscoveryJobsTest {
    private static final Identifier NEARBY = Identifier.fromNamespaceAndPath("test", "nearby");

    @Test
    void aWalkingPlayerDiscoversWhatIsNearAndTheClientReceivesIt() throws Exception {
        var events = new ArrayList<DiscoveryEvent>();
        var host = TestWorld.start(api -> {
            api.discoveryPolicies().register(new DiscoveryPolicy(NEARBY, DiscoveryScope.PLAYER,
                    new LocationSelector(Set.of(VanillaStructureLocations.STRUCTURE, VanillaPoiLocations.POI),
                            Set.of(), Set.of()), 24.0, 32.0, DistanceMetric.HORIZONTAL, 0.0));
            api.discoveries().listen(events::add);
        });
        // Job 1: published, with its payload types, and a second start fails.
        var api = WildTrackApi.get();
        // The published API is the internal default implementation. Failed second starts of both
        // entrypoints leave the same instance in place, compared by identity.
        assertInstanceOf(DefaultWildTrackApi.class, api);
        assertThrows(RuntimeException.class, () -> new WildTrack().onInitialize());
        assertThrows(IllegalStateException.class, () -> new WildTrackClient().onInitializeClient());
        assertTrue(WildTrackApi.get() == api);

        var player = TestWorld.walk(host);
        var subject = DiscoverySubject.player(TestWorld.PLAYER);
        // getFirst takes the first match. The world holds one village and one bell, so these are
        // the two locations checked.
        var structure = TestWorld.query(host, LocationSelector.type(VanillaStructureLocations.STRUCTURE)).getFirst();
        var poi = TestWorld.query(host, LocationSelector.type(VanillaPoiLocations.POI)).getFirst();
        // Job 9: both lie within 24 blocks of the path; the shared world discovered nothing.
        assertTrue(api.discoveries().isDiscovered(subject, Level.OVERWORLD, structure.id()));
        assertTrue(api.discoveries().isDiscovered(subject, Level.OVERWORLD, poi.id()));
        // The policy's scope is PLAYER, so the shared-world subject discovers nothing.
        assertFalse(api.discoveries().isDiscovered(DiscoverySubject.sharedWorld(), Level.OVERWORLD, structure.id()));
        assertTrue(events.stream().anyMatch(event -> event.type() == DiscoveryEventType.FIRST_DISCOVERED
                && event.location().id().equals(structure.id())));
        // Walking far away leaves the POI (enter 24, leave 32) but keeps it discovered.
        host.walk(player, new Vec3(30, 80, -30));
        assertTrue(events.stream().anyMatch(event -> event.type() == DiscoveryEventType.LEAVE
                && event.location().id().equals(poi.id())));
        assertTrue(api.discoveries().isDiscovered(subject, Level.OVERWORLD, poi.id()));

        // Jobs 2 and 10: the client holds what the server holds for its player.
        var client = WildTrackClientApi.get().discoveries();
        // Both sides go through ids, so only which locations they hold is compared, not their
        // order.
        assertEquals(ids(api.discoveries().snapshots(subject)), ids(client.snapshots(Level.OVERWORLD)));
        assertEquals(structure.geometry().envelope(), client.find(Level.OVERWORLD, structure.id()).orElseThrow()
                .geometry().envelope());
        // A reset payload sent to the player empties the client's copy.
        ServerPlayNetworking.send(player, DiscoveryResetPayload.INSTANCE);
        assertTrue(client.snapshots().isEmpty());
        // A disconnect clears the client too: a join sends everything again, a stop clears it.
        host.server().getPlayerList().remove(player);
        host.join(TestWorld.PLAYER, new Vec3(8, 80, -8));
        host.tick(1);
        assertEquals(2, client.snapshots().size());
        // ExampleHost.stop fires the client disconnect, which is what empties the client here.
        host.stop();
        assertTrue(client.snapshots().isEmpty());
    }

    private static List<String> ids(List<LocationSnapshot> snapshots) {
        // Ids become strings and are sorted, so lists holding the same ids in different orders
        // compare equal.
        return snapshots.stream().map(snapshot -> snapshot.id().toString()).sorted().toList();
    }
}
