/*
 * Builds a small overworld in code and lets callers drive it. The constructor registers biomes,
 * the village structure and the meeting POI type in a new server's registries. loadChunk fills
 * each chunk through terrain, then runs the game's feature step with plants followed by an
 * optional caller hook, and finally loads the chunk. tick, walk, setBlock and placeBell change the
 * running world. surfaceY is the one height formula shared by terrain, plants and callers that
 * place blocks on the ground, so they all agree on where the grass is; startMod is static and
 * needs no instance.
 */
package dev.jalranor.wildtrack.example;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.Vec3;

/**
 * Does the host's part on the stand-in: starts the mod as the game does, and drives a server on a
 * world folder whose overworld holds plainly generated content (hills of stone under dirt and
 * grass, a river channel along x 20..23 with sand banks, trees west of x 0, a cave under chunks
 * (0, -1) and (1, -1) open to the sky at x 7..8, z -9..-8, a village start in chunk (0, 0) reaching into (1, 0), a bell POI at BELL).
 */
public final class ExampleHost {
    /**
     * Build height runs from MIN_Y up to MIN_Y + HEIGHT exclusive, that is y -64 through 319.
     */
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;
    /**
     * surfaceY(-10, 20) is 58, so the bell stands at (-10, 59, 20). That is in chunk (-1, 1),
     * inside the area loadAround(2) loads.
     */
    public static final BlockPos BELL = new BlockPos(-10, surfaceY(-10, 20) + 1, 20);
    /**
     * The static initializer registers this piece type once per class load into the built-in
     * registry, and every host shares it.
     */
    public static final StructurePieceType VILLAGE_PIECE = BuiltInRegistries.STRUCTURE_PIECE.register(
            Identifier.withDefaultNamespace("village_piece"), new StructurePieceType());

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Holder<Biome> plains;
    private final Holder<Biome> river;
    private final Holder<Biome> forest;
    /**
     * Each host has its own Structure. terrain gives it its start and references, and the
     * constructor registers it as minecraft:village with the village tag.
     */
    private final Structure village = new Structure();
    private final Holder<PoiType> meeting;

    /**
     * Each host registers its biomes, structure and POI type into its own new server's registries,
     * so a second host on the same folder repeats every registration on a fresh server.
     */
    public ExampleHost(Path worldFolder) {
        server = new MinecraftServer(worldFolder);
        level = new ServerLevel(server, Level.OVERWORLD);
        Registry<Biome> biomes = server.registryAccess().lookupOrThrow(Registries.BIOME);
        plains = biomes.wrapAsHolder(biomes.register(Identifier.withDefaultNamespace("plains"), new Biome()));
        // river and forest carry the is_river and is_forest tags; plains is registered without a
        // tag.
        river = biomes.wrapAsHolder(biomes.register(Identifier.withDefaultNamespace("river"), new Biome(),
                Identifier.withDefaultNamespace("is_river")));
        forest = biomes.wrapAsHolder(biomes.register(Identifier.withDefaultNamespace("forest"), new Biome(),
                Identifier.withDefaultNamespace("is_forest")));
        server.registryAccess().lookupOrThrow(Registries.STRUCTURE).register(Identifier.withDefaultNamespace("village"),
                village, Identifier.withDefaultNamespace("village"));
        Registry<PoiType> poiTypes = server.registryAccess().lookupOrThrow(Registries.POINT_OF_INTEREST_TYPE);
        // meeting is the POI type that both the generated BELL and placeBell add to the POI
        // manager.
        meeting = poiTypes.wrapAsHolder(poiTypes.register(Identifier.withDefaultNamespace("meeting"), new PoiType(32)));
    }

    /** Calls the mod's entrypoints as fabric.mod.json names them: main, then client. */
    public static void startMod() throws ReflectiveOperationException, IOException {
        JsonObject entrypoints;
        // The descriptor is read from the classpath root, and every listed class needs a public
        // no-argument constructor.
        try (var reader = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Classes are created and initialized one at a time in list order, and an exception from
        // any of them stops the rest.
        for (var name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (var name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public void start() {
        server.start();
    }

    /** Stops the server; the single-player client disconnects with it. */
    public void stop() {
        server.stop();
        // The disconnect fires after the server has stopped, with a new listener and client
        // object. DiscoveryJobsTest expects the client's discoveries to be empty after this.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), new Minecraft());
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Loads every chunk within radius of chunk (0, 0). */
    public void loadAround(int radius) {
        // Radius r covers (2r + 1)² chunks. Each gets a no-op hook, so only plants runs in its
        // feature step.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                loadChunk(x, z, chunk -> {});
            }
        }
    }

    /**
     * Generates a chunk, runs its feature step (trees and plants, then the given feature) through
     * ChunkStatusTasks.generateFeatures, and loads it.
     */
    public LevelChunk loadChunk(int chunkX, int chunkZ, Consumer<ChunkAccess> feature) {
        var pos = new ChunkPos(chunkX, chunkZ);
        // plains is the chunk's starting biome; terrain then assigns a biome to every four-block
        // cell.
        var chunk = new ChunkAccess(pos, MIN_Y, HEIGHT, plains);
        terrain(chunk);
        // The chunk is placed in the chunk source at STRUCTURE_REFERENCES before features run, so
        // code called from the feature step can find it there. It becomes a loaded chunk only in
        // the return line, after the feature step.
        level.getChunkSource().put(chunk, ChunkStatus.STRUCTURE_REFERENCES);
        ChunkStatusTasks.generateFeatures(new WorldGenContext(level), new ChunkStep(ChunkStatus.FEATURES,
                features -> {
                    // plants runs before the caller's hook, so a hook sees trees and flowers
                    // already placed and can overwrite them or the biomes.
                    plants(features);
                    feature.accept(features);
                }), new StaticCache2D<>(), chunk);
        return level.loadChunk(chunk, true);
    }

    public ServerPlayer join(UUID id, Vec3 position) {
        var player = new ServerPlayer(id, level, position);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** Moves the player in steps of at most four blocks, ticking ten times after each. */
    public void walk(ServerPlayer player, Vec3 to) {
        Vec3 from = player.position();
        // The step count is the straight-line distance divided by four, rounded up. From (-24, 80,
        // 24) to (8, 80, 8) is about 35.8 blocks, which gives nine steps of about 3.98 blocks.
        // Equal start and end give zero steps, so the player does not move and no tick runs.
        int steps = (int) Math.ceil(Math.sqrt(from.distanceToSqr(to.x, to.y, to.z)) / 4.0);
        for (int step = 1; step <= steps; step++) {
            // t reaches exactly 1 on the last step, so the player ends on the target. Each
            // position is interpolated from the fixed start, not from the previous step.
            double t = step / (double) steps;
            player.teleportTo(level, new Vec3(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t,
                    from.z + (to.z - from.z) * t));
            tick(10);
        }
    }

    /** Sets a block through the loaded chunk, as the game does; returns the previous state or null. */
    public BlockState setBlock(BlockPos pos, BlockState state) {
        // >> 4 rounds down, so negative coordinates map to the right chunk: x -4 is in chunk -1,
        // not 0.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, 3);
    }

    /** Places a bell; the game adds its meeting POI as the block changes. */
    public void placeBell(BlockPos pos) {
        // The POI is added before the block is set, so it is already in the POI manager when the
        // block change happens.
        level.getPoiManager().add(pos, meeting);
        setBlock(pos, Blocks.BELL.defaultBlockState());
    }

    public static int surfaceY(int x, int z) {
        // The band x 18..25 is flat at 62, the height terrain fills water up to in the channel.
        if (x >= 18 && x <= 25) {
            return 62;
        }
        // Elsewhere the height stays within 64 ± 7, so 57..71. At (0, 0) it is 64 + round(0 + 3) =
        // 67; at (6, 6) it is 68.
        return 64 + (int) Math.round(4 * Math.sin(x / 10.0) + 3 * Math.cos(z / 8.0));
    }

    private void terrain(ChunkAccess chunk) {
        var cursor = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                // The channel x 20..23 is sunk to 56 and filled with water up to 62. The banks at
                // x 18, 19, 24 and 25 stay at 62 as sand over stone.
                boolean channel = x >= 20 && x <= 23;
                boolean bank = x >= 18 && x <= 25 && !channel;
                int top = channel ? 56 : surfaceY(x, z);
                // The bound always reaches 62, so channel columns get water above their lower top.
                // Every other column breaks out of the loop at the first y above its top.
                for (int y = MIN_Y; y <= 62 || y <= top; y++) {
                    BlockState state;
                    if (y > top) {
                        state = Blocks.WATER.defaultBlockState();
                    } else if (channel || bank) {
                        // Channel and bank columns take sand in their four highest layers: y
                        // 53..56 in the channel and y 59..62 on the banks.
                        state = y > top - 4 ? Blocks.SAND.defaultBlockState() : Blocks.STONE.defaultBlockState();
                    } else {
                        // Other columns get grass at the top, three layers of dirt below it, and
                        // stone beneath.
                        state = y == top ? Blocks.GRASS_BLOCK.defaultBlockState()
                                : y > top - 4 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
                    }
                    if (y > top && !channel) {
                        break;
                    }
                    chunk.setBlockState(cursor.set(x, y, z), state, 2);
                }
                // The cave: a pocket at y 30..38 under chunks (0, -1) and (1, -1), and a shaft up to the sky.
                boolean pocket = x >= 2 && x <= 19 && z >= -14 && z <= -4;
                // The shaft clears air up to the column's top, taking out the grass. plants then
                // finds no grass at the shaft's x 7..8, z -9..-8 columns and leaves them bare.
                boolean shaft = x >= 7 && x <= 8 && z >= -9 && z <= -8;
                // The pocket spans x 2..19 and z -14..-4, so it crosses chunks (0, -1) and (1,
                // -1). It also takes in the bank columns at x 18 and 19 below their sand.
                for (int y = 30; pocket && y <= (shaft ? top : 38); y++) {
                    chunk.setBlockState(cursor.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // Biomes are set on 4 × 4 × 4 cells. The choice depends only on the cell's lowest x, so
        // each x strip of cells shares one biome at every z and height.
        for (int quartX = 0; quartX < 4; quartX++) {
            int x = minX + quartX * 4;
            // Cells starting at x 16, 20 and 24 are river, covering blocks 16..27, which is wider
            // than the water at 20..23. Cells with x below 0 are forest.
            Holder<Biome> biome = x >= 16 && x < 28 ? river : x < 0 ? forest : plains;
            // MIN_Y >> 2 is -16 and (MIN_Y + HEIGHT) >> 2 is 80, so the loop covers every cell
            // from y -64 to 319.
            for (int quartY = MIN_Y >> 2; quartY < (MIN_Y + HEIGHT) >> 2; quartY++) {
                for (int quartZ = 0; quartZ < 4; quartZ++) {
                    chunk.setBiome(quartX, quartY, quartZ, biome);
                }
            }
        }
        // The bell and its POI are added whenever chunk (-1, 1) is generated, so generating that
        // chunk again adds them again.
        if (chunk.getPos().equals(new ChunkPos(BELL.getX() >> 4, BELL.getZ() >> 4))) {
            chunk.setBlockState(BELL, Blocks.BELL.defaultBlockState(), 2);
            level.getPoiManager().add(BELL, meeting);
        }
        if (chunk.getPos().equals(new ChunkPos(0, 0))) {
            // Both boxes are inclusive. The second box, x 12..21, crosses into chunk (1, 0) at x
            // 16.
            chunk.setStartForStructure(village, new StructureStart(chunk.getPos(), java.util.List.of(
                    new StructurePiece(VILLAGE_PIECE, new BoundingBox(2, 60, 2, 12, 72, 12)),
                    new StructurePiece(VILLAGE_PIECE, new BoundingBox(12, 60, 4, 21, 70, 9)))));
        }
        // Each chunk the pieces touch gets a reference to the start held in chunk (0, 0), packed
        // with ChunkPos.pack.
        if (chunk.getPos().equals(new ChunkPos(0, 0)) || chunk.getPos().equals(new ChunkPos(1, 0))) {
            chunk.addReferenceForStructure(village, ChunkPos.pack(0, 0));
        }
    }

    /** The feature step: trees west of x 0, flowers, saplings and wheat elsewhere on grass. */
    private static void plants(ChunkAccess chunk) {
        var cursor = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int x = minX; x < minX + 16; x++) {
            for (int z = minZ; z < minZ + 16; z++) {
                // top comes from surfaceY, not from the chunk, so river, bank and shaft columns
                // fail the grass check and get no plant.
                int top = surfaceY(x, z);
                if (!chunk.getBlockState(cursor.set(x, top, z)).is(Blocks.GRASS_BLOCK)) {
                    continue;
                }
                // The branches are tried in order, and a column gets at most one plant. floorMod
                // keeps negative coordinates in 0..n-1: x -4 gives 3, so with z 3 a tree grows at
                // (-4, 3).
                if (x < 0 && Math.floorMod(x, 7) == 3 && Math.floorMod(z, 7) == 3) {
                    tree(chunk, x, top + 1, z);
                } else if (Math.floorMod(x, 5) == 1 && Math.floorMod(z, 6) == 2) {
                    chunk.setBlockState(cursor.set(x, top + 1, z), Blocks.POPPY.defaultBlockState(), 2);
                } else if (Math.floorMod(x, 9) == 4 && Math.floorMod(z, 9) == 7) {
                    chunk.setBlockState(cursor.set(x, top + 1, z), Blocks.OAK_SAPLING.defaultBlockState(), 2);
                } else if (x > 0 && Math.floorMod(x, 11) == 0 && Math.floorMod(z, 4) == 0) {
                    chunk.setBlockState(cursor.set(x, top + 1, z), Blocks.WHEAT.defaultBlockState(), 2);
                }
            }
        }
    }

    /** A trunk four logs high under two layers of leaves; only the part inside this chunk is placed. */
    private static void tree(ChunkAccess chunk, int x, int y, int z) {
        var cursor = new BlockPos.MutableBlockPos();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Leaves fill a 5 × 5 square at heights 2 to 4 above the base. They skip the trunk
                // column at heights 2 and 3 and cap it at height 4.
                for (int dy = 2; dy <= 4; dy++) {
                    // Positions outside this chunk are skipped and never placed later. A tree at x
                    // -18 has leaves at x -16, which lies in chunk -1, so they are left out when
                    // chunk -2 generates.
                    if ((x + dx) >> 4 == chunk.getPos().x() && (z + dz) >> 4 == chunk.getPos().z()
                            && (dx != 0 || dz != 0 || dy == 4)) {
                        chunk.setBlockState(cursor.set(x + dx, y + dy, z + dz), Blocks.OAK_LEAVES.defaultBlockState(), 2);
                    }
                }
            }
        }
        // The trunk, from y to y + 3, goes in after the leaves and is not checked against the
        // chunk, because plants only calls tree for columns inside it.
        for (int dy = 0; dy < 4; dy++) {
            chunk.setBlockState(cursor.set(x, y + dy, z), Blocks.OAK_LOG.defaultBlockState(), 2);
        }
    }
}
