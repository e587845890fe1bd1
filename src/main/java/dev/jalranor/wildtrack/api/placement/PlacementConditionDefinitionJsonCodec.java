/*
 * Converts placement condition definition trees to and from JSON while bounding input size,
 * nesting depth and total node count. decode checks the length, parses with Gson and walks the
 * tree recursively with one shared Counter. encode walks the definition the same way and checks
 * the output length afterwards. Argument keys are written and read in sorted order, so a given
 * tree always encodes to the same text.
 */
package dev.jalranor.wildtrack.api.placement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public final class PlacementConditionDefinitionJsonCodec {
    /**
     * This is 262,144 characters, checked against the input before parsing and against the encoded
     * output.
     */
    public static final int MAXIMUM_JSON_CHARACTERS = 256 * 1024;
    /**
     * The root counts as depth 1, so the deepest tree allowed has 15 levels below the root.
     */
    public static final int MAXIMUM_TREE_DEPTH = 16;
    /**
     * Counts every node in the tree, root included, across all branches.
     */
    public static final int MAXIMUM_TREE_NODES = 256;

    /**
     * Any JSON key outside these three is rejected, so a misspelled field fails instead of being
     * ignored.
     */
    private static final Set<String> FIELDS = Set.of("type", "arguments", "children");
    /**
     * HTML escaping is off, so characters such as < and = in identifiers or arguments are written
     * as they are.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private PlacementConditionDefinitionJsonCodec() {
    }

    public static PlacementConditionDefinition decode(String json) {
        if (json == null) {
            throw new NullPointerException("json");
        }
        if (json.length() > MAXIMUM_JSON_CHARACTERS) {
            throw new IllegalArgumentException(
                    "Condition definition JSON exceeds its character limit"
            );
        }
        try {
            JsonElement root = JsonParser.parseString(json);
            return decodeNode(root, 1, new Counter());
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(
                    "Invalid condition definition JSON",
                    exception
            );
        }
    }

    public static String encode(PlacementConditionDefinition definition) {
        if (definition == null) {
            throw new NullPointerException("definition");
        }
        Counter counter = new Counter();
        String encoded = GSON.toJson(encodeNode(definition, 1, counter));
        // The size is only known once the tree is serialized, so the length check comes after
        // toJson.
        if (encoded.length() > MAXIMUM_JSON_CHARACTERS) {
            throw new IllegalArgumentException(
                    "Encoded condition definition exceeds its character limit"
            );
        }
        return encoded;
    }

    private static PlacementConditionDefinition decodeNode(
            JsonElement element,
            int depth,
            Counter counter
    ) {
        // The budget is checked on entry, before the node's shape, so a too-deep or too-large tree
        // fails even where the offending node is also malformed.
        checkBudget(depth, counter);
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException(
                    "Condition definition node must be an object"
            );
        }
        JsonObject object = element.getAsJsonObject();
        // Missing fields are allowed here and only extra ones fail. type is enforced next, while
        // arguments and children default to empty.
        if (!FIELDS.containsAll(object.keySet())) {
            throw new IllegalArgumentException(
                    "Condition definition contains an unknown field"
            );
        }
        JsonElement typeElement = object.get("type");
        if (typeElement == null || !typeElement.isJsonPrimitive()
                || !typeElement.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(
                    "Condition definition requires a string type"
            );
        }
        Identifier type;
        try {
            // Parse failures are rewrapped so the error says the type is not an identifier,
            // instead of carrying the generic message decode would add.
            type = Identifier.parse(typeElement.getAsString());
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(
                    "Condition definition type is not an identifier",
                    exception
            );
        }
        Map<String, String> arguments = new LinkedHashMap<>();
        JsonElement argumentsElement = object.get("arguments");
        if (argumentsElement != null) {
            if (!argumentsElement.isJsonObject()) {
                throw new IllegalArgumentException(
                        "Condition arguments must be an object"
                );
            }
            // Entries are inserted in key order. Any value that is not a JSON string, such as a
            // number or a nested object, fails the whole decode.
            argumentsElement.getAsJsonObject()
                    .entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        if (!entry.getValue().isJsonPrimitive()
                                || !entry.getValue().getAsJsonPrimitive().isString()) {
                            throw new IllegalArgumentException(
                                    "Condition arguments must contain strings"
                            );
                        }
                        arguments.put(entry.getKey(), entry.getValue().getAsString());
                    });
        }
        List<PlacementConditionDefinition> children = new ArrayList<>();
        JsonElement childrenElement = object.get("children");
        if (childrenElement != null) {
            if (!childrenElement.isJsonArray()) {
                throw new IllegalArgumentException(
                        "Condition children must be an array"
                );
            }
            // Children decode in array order at depth + 1 with the same counter, so the node limit
            // covers the whole tree rather than each branch.
            for (JsonElement child : childrenElement.getAsJsonArray()) {
                children.add(decodeNode(child, depth + 1, counter));
            }
        }
        // The record constructor then applies its own argument count and length limits.
        return new PlacementConditionDefinition(type, arguments, children);
    }

    private static JsonObject encodeNode(
            PlacementConditionDefinition definition,
            int depth,
            Counter counter
    ) {
        checkBudget(depth, counter);
        JsonObject object = new JsonObject();
        object.addProperty("type", definition.type().toString());
        // Empty arguments and children are left out, and decode reads them back as empty, so a
        // leaf encodes as just its type.
        if (!definition.arguments().isEmpty()) {
            JsonObject arguments = new JsonObject();
            definition.arguments()
                    .entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> arguments.addProperty(entry.getKey(), entry.getValue()));
            object.add("arguments", arguments);
        }
        if (!definition.children().isEmpty()) {
            JsonArray children = new JsonArray();
            // Children are written in list order, which decode preserves.
            definition.children().forEach(child -> children.add(encodeNode(child, depth + 1, counter)));
            object.add("children", children);
        }
        return object;
    }

    /**
     * Depth is checked first, then the shared count is incremented. For example, the 257th node
     * visited fails even when its depth is within the limit.
     */
    private static void checkBudget(int depth, Counter counter) {
        if (depth > MAXIMUM_TREE_DEPTH) {
            throw new IllegalArgumentException(
                    "Condition definition exceeds maximum JSON tree depth"
            );
        }
        if (++counter.nodes > MAXIMUM_TREE_NODES) {
            throw new IllegalArgumentException(
                    "Condition definition exceeds maximum JSON node count"
            );
        }
    }

    /**
     * A mutable node tally shared across one decode or encode call. A fresh instance per call
     * keeps calls independent.
     */
    private static final class Counter {
        private int nodes;
    }
}
