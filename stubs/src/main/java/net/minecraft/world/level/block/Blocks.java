// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A few blocks, with the tags the mod reads. */
public final class Blocks {
    public static final Block AIR = register("air", false, Fluids.EMPTY);
    public static final Block STONE = register("stone", true, Fluids.EMPTY);
    public static final Block DIRT = register("dirt", true, Fluids.EMPTY);
    public static final Block GRASS_BLOCK = register("grass_block", true, Fluids.EMPTY);
    public static final Block SAND = register("sand", true, Fluids.EMPTY);
    public static final Block WATER = register("water", false, Fluids.WATER);
    public static final Block OAK_LOG = register("oak_log", true, Fluids.EMPTY, "logs");
    public static final Block OAK_LEAVES = register("oak_leaves", true, Fluids.EMPTY, "leaves");
    public static final Block POPPY = register("poppy", false, Fluids.EMPTY, "flowers");
    public static final Block OAK_SAPLING = register("oak_sapling", false, Fluids.EMPTY, "saplings");
    public static final Block WHEAT = register("wheat", false, Fluids.EMPTY, "crops");
    public static final Block BELL = register("bell", true, Fluids.EMPTY);

    private Blocks() {}

    /**
     * Tags are fixed here when the block is registered, unlike the game, where block tags are
     * loaded from data packs and can change when they are reloaded.
     */
    private static Block register(String id, boolean blocksMotion, Fluid fluid, String... tags) {
        Identifier[] tagIds = new Identifier[tags.length];
        for (int i = 0; i < tags.length; i++) {
            tagIds[i] = Identifier.withDefaultNamespace(tags[i]);
        }
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), new Block(blocksMotion, fluid), tagIds);
    }

    public static boolean isLeaves(Block block) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(block).tags().anyMatch(tag -> tag.location().getPath().equals("leaves"));
    }
}
