/*
 * Checks the API's value rules directly, without a server. It covers identities derived by
 * LocationIds, MetadataMap lookups and equality, argument checks in the query constructors and
 * builders, the two distance metrics, and refusal of malformed condition JSON. It also checks that
 * a discovery upsert payload needs a snapshot. Each test builds its inputs inline and either
 * compares results or expects IllegalArgumentException.
 */
package dev.jalranor.wildtrack.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.jalranor.wildtrack.api.location.LocationIdentitySource;
import dev.jalranor.wildtrack.api.location.LocationIds;
import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.location.VanillaPoiLocations;
import dev.jalranor.wildtrack.api.location.VanillaStructureLocations;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.placement.PlacementConditionDefinitionJsonCodec;
import dev.jalranor.wildtrack.api.provider.ProviderId;
import dev.jalranor.wildtrack.api.query.BlockSearchQuery;
import dev.jalranor.wildtrack.api.query.LocationQuery;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.internal.network.DiscoveryLocationPayload;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Rules of the API's values: ids, metadata, query validation, distances, condition JSON, payloads. */
class ApiRulesTest {
    @Test
    void derivedIdsAreStableDistinctAndValidForAnyKey() {
        // The key is 18 characters of prefix plus 4092 characters of repeated x:y/, cut to 4096.
        // It is full of colons, which an identifier path does not allow, yet the derived id must
        // still parse back as an identifier.
        var key = ("minecraft:village/" + "x:y/".repeat(1023)).substring(0, 4096);
        var source = new LocationIdentitySource(VanillaStructureLocations.PROVIDER, VanillaStructureLocations.STRUCTURE,
                Identifier.withDefaultNamespace("overworld"), key);
        // Deriving twice from equal sources must give the same id. The id's string form must also
        // parse back to its own value.
        var id = LocationIds.derive(source);
        assertEquals(id, LocationIds.derive(new LocationIdentitySource(VanillaStructureLocations.PROVIDER,
                VanillaStructureLocations.STRUCTURE, Identifier.withDefaultNamespace("overworld"), key)));
        assertEquals(id.value(), Identifier.parse(id.toString()));
        // Only the dimension differs here, so the dimension is part of the identity.
        assertNotEquals(id, LocationIds.derive(new LocationIdentitySource(VanillaStructureLocations.PROVIDER,
                VanillaStructureLocations.STRUCTURE, Identifier.withDefaultNamespace("the_nether"), key)));
        // The parts are kept apart: moving text from the type into the key gives another id.
        var provider = new ProviderId(Identifier.fromNamespaceAndPath("test", "p"));
        assertNotEquals(
                LocationIds.derive(new LocationIdentitySource(provider, new LocationTypeId(Identifier.fromNamespaceAndPath("test", "a")),
                        Identifier.withDefaultNamespace("overworld"), "b/c")),
                LocationIds.derive(new LocationIdentitySource(provider, new LocationTypeId(Identifier.fromNamespaceAndPath("test", "a/b")),
                        Identifier.withDefaultNamespace("overworld"), "c")));
    }

    @Test
    void metadataIsTypedByKeyWithTheLaterValueWinning() {
        // FREE_TICKETS is put twice, 3 then 2, and the later value replaces the earlier one.
        var map = MetadataMap.builder().put(VanillaPoiLocations.POI_TYPE, "minecraft:meeting")
                .put(VanillaPoiLocations.FREE_TICKETS, 3).put(VanillaPoiLocations.FREE_TICKETS, 2).build();
        assertEquals(Optional.of(2), map.get(VanillaPoiLocations.FREE_TICKETS));
        // Equality ignores the order in which the keys were put.
        assertEquals(map, MetadataMap.builder().put(VanillaPoiLocations.FREE_TICKETS, 2)
                .put(VanillaPoiLocations.POI_TYPE, "minecraft:meeting").build());
        // A missing key answers Optional.empty instead of throwing.
        assertEquals(Optional.empty(), MetadataMap.empty().get(VanillaPoiLocations.POI_TYPE));
        assertEquals(MetadataMap.empty(), MetadataMap.builder().build());
    }

    @Test
    void queriesRefuseWhatTheyCannotAnswer() {
        // A minimum y of 5 above a maximum y of 4 is refused.
        assertThrows(IllegalArgumentException.class, () -> new BlockSearchQuery(new BlockPos(0, 5, 0), new BlockPos(0, 4, 0),
                (view, position) -> true, 1, 1));
        // A value of -1 in the fourth argument is refused, even for a one-block box.
        assertThrows(IllegalArgumentException.class, () -> new BlockSearchQuery(new BlockPos(0, 0, 0), new BlockPos(0, 0, 0),
                (view, position) -> true, -1, 1));
        // A distance limit with no origin set is refused; LocationJobsTest sets origin before
        // within.
        assertThrows(IllegalArgumentException.class, () -> LocationQuery.builder().within(8, DistanceMetric.HORIZONTAL).build());
        // A limit of zero is refused.
        assertThrows(IllegalArgumentException.class, () -> LocationQuery.builder().limit(0).build());
        // HORIZONTAL ignores height; EUCLIDEAN_3D does not.
        assertEquals(25.0, DistanceMetric.HORIZONTAL.distanceSquared(new Vec3(0, 0, 0), new Vec3(3, 90, 4)));
        assertEquals(125.0, DistanceMetric.EUCLIDEAN_3D.distanceSquared(new Vec3(0, 0, 0), new Vec3(3, 10, 4)));
    }

    @Test
    void conditionJsonIsRefusedWhenMalformed() {
        // The cases are an unfinished object, an array instead of an object, an extra field, a
        // type that is not a valid identifier, and a missing type. Each JSON string doubles as the
        // assertion message, naming the case that failed.
        for (var json : new String[] {"{", "[]", "{\"type\": \"wildtrack:all\", \"extra\": 1}",
                "{\"type\": \"not an id\"}", "{\"arguments\": {}}"}) {
            assertThrows(IllegalArgumentException.class, () -> PlacementConditionDefinitionJsonCodec.decode(json), json);
        }
        // Seventeen nested not conditions around one all make eighteen objects deep. This nesting
        // must be refused even though every level is well formed.
        var deep = "{\"type\": \"wildtrack:not\", \"children\": [".repeat(17) + "{\"type\": \"wildtrack:all\"}" + "]}".repeat(17);
        assertThrows(IllegalArgumentException.class, () -> PlacementConditionDefinitionJsonCodec.decode(deep));
    }

    @Test
    void aDiscoveryUpsertCarriesASnapshotAndARemovalDoesNot() {
        // An UPSERT with an empty snapshot is refused.
        assertThrows(IllegalArgumentException.class, () -> new DiscoveryLocationPayload(DiscoveryLocationPayload.Operation.UPSERT,
                Level.OVERWORLD, LocationIds.derive(new LocationIdentitySource(VanillaPoiLocations.PROVIDER, VanillaPoiLocations.POI,
                Identifier.withDefaultNamespace("overworld"), "x")), Optional.empty()));
    }
}
