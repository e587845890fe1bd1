/*
 * Exercises placement on a test world where a DEPTH context key and a contributor are registered
 * at start. The contributor adds DEPTH = 6 only when the candidate's surface shows water, so the
 * channel at x 21 carries the value and dry spots do not. The tests evaluate and decide candidates
 * against a river-biome condition, run batches with limits and slope preferences, and register and
 * remove a rule. They also compile JSON condition definitions, including a custom type, and
 * round-trip the contributed context values through the binary codec.
 */
package dev.jalranor.wildtrack.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.api.WildTrackApi;
import dev.jalranor.wildtrack.api.condition.ConditionVerdict;
import dev.jalranor.wildtrack.api.context.ContextCodec;
import dev.jalranor.wildtrack.api.context.ContextKey;
import dev.jalranor.wildtrack.api.context.ContextValueMap;
import dev.jalranor.wildtrack.api.context.ContextValueMapBinaryCodec;
import dev.jalranor.wildtrack.api.context.PlacementContextContributor;
import dev.jalranor.wildtrack.api.placement.ContextConditions;
import dev.jalranor.wildtrack.api.placement.EnvironmentConditions;
import dev.jalranor.wildtrack.api.placement.PlacementConditionDefinitionJsonCodec;
import dev.jalranor.wildtrack.api.placement.PlacementContext;
import dev.jalranor.wildtrack.api.placement.PlacementDisposition;
import dev.jalranor.wildtrack.api.placement.PlacementPreferences;
import dev.jalranor.wildtrack.api.placement.PlacementProfilePreferences;
import dev.jalranor.wildtrack.api.placement.PlacementQuery;
import dev.jalranor.wildtrack.api.placement.PlacementRule;
import dev.jalranor.wildtrack.api.placement.UnknownPlacementPolicy;
import dev.jalranor.wildtrack.api.placement.WeightedPlacementPreference;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 26 to 29: placement contexts and decisions, rules, JSON condition definitions, context keys and contributors. */
class PlacementJobsTest {
    /**
     * The key types its values as Integer, and its identifier also names the contributor below.
     */
    private static final ContextKey<Integer> DEPTH = ContextKey.of(Identifier.fromNamespaceAndPath("test", "water_depth"), Integer.class);
    private static final Identifier RIVER = Identifier.withDefaultNamespace("river");
    private static WildTrackApi api;

    @BeforeAll
    static void start() throws Exception {
        TestWorld.start(mod -> {
            // The codec writes 4 bytes in ByteBuffer's default big-endian order, the same length
            // as the 4 passed after it.
            mod.contextKeys().register(DEPTH, new ContextCodec<>() {
                @Override
                public byte[] encode(Integer value) {
                    return ByteBuffer.allocate(4).putInt(value).array();
                }

                @Override
                public Integer decode(byte[] encoded) {
                    // Reads the first four bytes; a shorter array makes ByteBuffer throw
                    // BufferUnderflowException.
                    return ByteBuffer.wrap(encoded).getInt();
                }
            }, 4);
            mod.placementContextContributors().register(new PlacementContextContributor() {
                @Override
                public Identifier id() {
                    return DEPTH.id();
                }

                @Override
                public void contribute(PlacementContext context, ContextValueMap.Builder builder) {
                    // Writes 62 - 56 = 6 only where water coverage is above zero. A dry candidate
                    // gets no DEPTH entry at all, which the last test checks at x -10.
                    context.surface().profile().filter(surface -> surface.waterCoverage() > 0)
                            .ifPresent(surface -> builder.put(DEPTH, 62 - 56));
                }
            });
        });
        api = WildTrackApi.get();
    }

    /**
     * The candidate stands one block above the surface, with a sample radius of 2 on the heightmap
     * that ignores leaves.
     */
    private static PlacementQuery at(int x, int z) {
        return new PlacementQuery(Level.OVERWORLD, x, ExampleHost.surfaceY(x, z) + 1, z, 2, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    }

    @Test
    void placementDecidesCandidatesFromTheirContext() {
        var river = EnvironmentConditions.biome(RIVER);
        var context = api.placement().query(at(21, 0));
        assertEquals(RIVER, context.environment().profile().orElseThrow().biomeId());
        assertTrue(api.placement().evaluate(at(21, 0), river).passed());
        assertEquals(PlacementDisposition.ACCEPT, api.placement().decide(at(21, 0), river, UnknownPlacementPolicy.REJECT).disposition());
        // x -10 is known not to be river, so the condition fails and the answer is REJECT. The
        // DEFER policy is used only when the verdict is unknown.
        assertEquals(PlacementDisposition.REJECT, api.placement().decide(at(-10, 0), river, UnknownPlacementPolicy.DEFER).disposition());
        // Outside the loaded chunks nothing is known, so the policy decides.
        assertEquals(ConditionVerdict.UNKNOWN, api.placement().evaluate(at(200, 0), river).verdict());
        // At x 200 the verdict is UNKNOWN, so the DEFER policy supplies the disposition.
        assertEquals(PlacementDisposition.DEFER, api.placement().decide(at(200, 0), river, UnknownPlacementPolicy.DEFER).disposition());
        // With a limit of 2, all three candidates are counted but only the first two are
        // evaluated: x -10 fails and x 21 passes.
        var batch = api.placement().evaluateBatch(List.of(at(-10, 0), at(21, 0), at(22, 0)), river, 2);
        assertEquals(3, batch.totalCandidates());
        assertEquals(List.of(false, true), batch.evaluations().stream().map(evaluation -> evaluation.evaluation().passed()).toList());
        // The channel passes the river condition on flat ground and scores 1.0. The hill at (8, 8)
        // is not river, so REJECT turns it away.
        var assessed = api.placement().assessBatch(List.of(at(21, 0), at(8, 8)), river,
                PlacementProfilePreferences.targetSlope(0, 45), UnknownPlacementPolicy.REJECT, 4);
        assertTrue(assessed.assessments().getFirst().decision().accepted());
        assertFalse(assessed.assessments().get(1).decision().accepted());
        assertEquals(1.0, assessed.assessments().getFirst().preference().score().orElseThrow(), 1e-9, "the channel is flat");
        // Weights 0.1, 0.2 and 0.3 over perfect scores average to exactly 1.
        var slope = PlacementProfilePreferences.targetSlope(0, 45);
        var average = PlacementPreferences.weightedAverage(Identifier.fromNamespaceAndPath("test", "flat"), List.of(
                new WeightedPlacementPreference(0.1, slope), new WeightedPlacementPreference(0.2, slope),
                new WeightedPlacementPreference(0.3, slope)));
        assertEquals(1.0, api.placement().assessBatch(List.of(at(21, 0)), river, average, UnknownPlacementPolicy.REJECT, 4)
                .assessments().getFirst().preference().score().orElseThrow());
    }

    @Test
    void rulesAreRegisteredFoundAndAssessed() {
        // A rule bundles condition, preference and unknown policy under one id, so assessBatch can
        // take the rule in place of the three parts.
        var rule = new PlacementRule(Identifier.fromNamespaceAndPath("test", "river_camp"), EnvironmentConditions.biome(RIVER),
                PlacementProfilePreferences.targetSlope(0, 45), UnknownPlacementPolicy.REJECT);
        api.placementRules().register(rule);
        assertEquals(rule, api.placementRules().find(rule.id()).orElseThrow());
        // Registering the same rule a second time is refused.
        assertThrows(RuntimeException.class, () -> api.placementRules().register(rule));
        var assessed = api.placement().assessBatch(List.of(at(21, 0), at(-10, 0)), api.placementRules().find(rule.id()).orElseThrow(), 4);
        assertEquals(List.of(PlacementDisposition.ACCEPT, PlacementDisposition.REJECT),
                assessed.assessments().stream().map(assessment -> assessment.decision().disposition()).toList());
        // unregister reports true when the rule was removed, after which find returns empty.
        assertTrue(api.placementRules().unregister(rule));
        assertTrue(api.placementRules().find(rule.id()).isEmpty());
    }

    @Test
    void conditionDefinitionsCompileFromJson() {
        // The definition requires the river biome and a y outside 0..60, with the bounds given as
        // strings. The channel candidate meets both, and x -10 fails on biome.
        var json = """
                {"type": "wildtrack:all", "children": [
                  {"type": "wildtrack:environment/biome", "arguments": {"id": "minecraft:river"}},
                  {"type": "wildtrack:not", "children": [{"type": "wildtrack:terrain/position_y_between", "arguments": {"minimum": "0", "maximum": "60"}}]}
                ]}""";
        var definition = PlacementConditionDefinitionJsonCodec.decode(json);
        // Encoding a decoded definition and decoding it again must give an equal definition.
        assertEquals(definition, PlacementConditionDefinitionJsonCodec.decode(PlacementConditionDefinitionJsonCodec.encode(definition)));
        var condition = api.placementConditionDefinitions().compile(definition);
        assertTrue(api.placement().evaluate(at(21, 0), condition).passed());
        assertFalse(api.placement().evaluate(at(-10, 0), condition).passed());
        // A type another mod registers can then be used; an unknown one is refused.
        var custom = Identifier.fromNamespaceAndPath("test", "deep_water");
        // The factory ignores its arguments, so the condition simply asks for DEPTH to be present,
        // which holds at the channel.
        api.placementConditionDefinitions().register(custom, arguments -> ContextConditions.present(DEPTH));
        assertTrue(api.placement().evaluate(at(21, 0), api.placementConditionDefinitions().compile(
                PlacementConditionDefinitionJsonCodec.decode("{\"type\": \"test:deep_water\"}"))).passed());
        assertThrows(IllegalArgumentException.class, () -> api.placementConditionDefinitions().compile(
                PlacementConditionDefinitionJsonCodec.decode("{\"type\": \"test:unknown\"}")));
    }

    @Test
    void contributorsAddContextValuesThatRoundTripThroughTheBinaryCodec() {
        // Reading a value needs the key registry, which supplies DEPTH's registered codec.
        var extensions = api.placement().query(at(21, 0)).extensions();
        assertEquals(6, extensions.get(DEPTH, api.contextKeys()).orElseThrow());
        assertTrue(api.placement().query(at(-10, 0)).extensions().get(DEPTH, api.contextKeys()).isEmpty());
        // The binary round trip decodes through the same registry and must give 6 back.
        var decoded = ContextValueMapBinaryCodec.decode(ContextValueMapBinaryCodec.encode(extensions), api.contextKeys());
        assertEquals(6, decoded.get(DEPTH, api.contextKeys()).orElseThrow());
        // The equalTo condition compares DEPTH in the candidate's context with 6.
        assertTrue(api.placement().evaluate(at(21, 0), ContextConditions.equalTo(DEPTH, api.contextKeys(), 6)).passed());
    }
}
