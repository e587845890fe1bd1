/*
 * Captures a 16×16 surface summary of one chunk. For each column it stores two heights, taken from
 * the WORLD_SURFACE and MOTION_BLOCKING_NO_LEAVES heightmaps and clamped to the chunk's vertical
 * range, together with the materials found at those heights. capture walks every column once and
 * interns each material into a shared palette, so the per-column arrays hold only short indices.
 * The private constructor copies the palette and arrays. cell later turns a column's indices back
 * into materials and adds the depth between the two heights.
 */
package dev.jalranor.wildtrack.internal.snapshot;

import dev.jalranor.wildtrack.api.surface.SurfaceCell;
import dev.jalranor.wildtrack.api.surface.SurfaceChunkSnapshot;
import dev.jalranor.wildtrack.api.surface.SurfaceMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public final class ImmutableSurfaceSnapshot implements SurfaceChunkSnapshot {
    private final ResourceKey<Level> dimension;
    private final ChunkPos chunkPosition;
    private final long revision;
    /**
     * Distinct materials in first-seen order; the short arrays index into this list and are read
     * as unsigned, so up to 65,536 entries can be addressed.
     */
    private final List<SurfaceMaterial> palette;
    /**
     * Each per-column array has 256 slots indexed as localZ * 16 + localX.
     */
    private final short[] topMaterials;
    private final short[] groundMaterials;
    /**
     * Heights are stored after clamping, so they always lie inside the chunk's build range at
     * capture time.
     */
    private final int[] topHeights;
    private final int[] groundHeights;

    private ImmutableSurfaceSnapshot(
            ResourceKey<Level> dimension,
            ChunkPos chunkPosition,
            long revision,
            List<SurfaceMaterial> palette,
            short[] topMaterials,
            short[] groundMaterials,
            int[] topHeights,
            int[] groundHeights
    ) {
        this.dimension = dimension;
        this.chunkPosition = chunkPosition;
        this.revision = revision;
        // The snapshot keeps its own copies, so later changes to the caller's list or arrays
        // cannot change what cell returns.
        this.palette = List.copyOf(palette);
        this.topMaterials = topMaterials.clone();
        this.groundMaterials = groundMaterials.clone();
        this.topHeights = topHeights.clone();
        this.groundHeights = groundHeights.clone();
    }

    public static ImmutableSurfaceSnapshot capture(
            ResourceKey<Level> dimension,
            ChunkAccess chunk,
            long revision
    ) {
        List<SurfaceMaterial> palette = new ArrayList<>();
        Map<SurfaceMaterial, Integer> paletteLookup = new HashMap<>();
        short[] topMaterials = new short[256];
        short[] groundMaterials = new short[256];
        int[] topHeights = new int[256];
        int[] groundHeights = new int[256];
        int minimumY = chunk.getMinY();
        // This is the last valid block Y; for example, minY -64 with height 384 gives 319.
        int maximumY = minimumY + chunk.getHeight() - 1;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                // Row-major index, for example localX 3 and localZ 2 give 35.
                int index = (localZ * 16) + localX;
                // A heightmap value outside [minimumY, maximumY] is moved to the nearest bound
                // before the block lookup; with maximumY 319, a value of 320 becomes 319.
                int topY = clamp(chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ), minimumY, maximumY);
                int groundY = clamp(
                        chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ),
                        minimumY,
                        maximumY
                );
                // getBlockState is given world coordinates, so the local column is offset by the
                // chunk's minimum block X and Z.
                int worldX = chunk.getPos().getMinBlockX() + localX;
                int worldZ = chunk.getPos().getMinBlockZ() + localZ;
                // One mutable position is reused; each set happens right before its own lookup, so
                // the two reads do not interfere.
                SurfaceMaterial top = material(chunk.getBlockState(position.set(worldX, topY, worldZ)));
                SurfaceMaterial ground = material(chunk.getBlockState(position.set(worldX, groundY, worldZ)));
                // Identical materials share one palette slot, so a uniform chunk ends with a
                // single-entry palette.
                topMaterials[index] = paletteIndex(top, palette, paletteLookup);
                groundMaterials[index] = paletteIndex(ground, palette, paletteLookup);
                topHeights[index] = topY;
                groundHeights[index] = groundY;
            }
        }
        return new ImmutableSurfaceSnapshot(
                dimension,
                chunk.getPos(),
                revision,
                palette,
                topMaterials,
                groundMaterials,
                topHeights,
                groundHeights
        );
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public ChunkPos chunkPosition() {
        return chunkPosition;
    }

    @Override
    public long revision() {
        return revision;
    }

    @Override
    public SurfaceCell cell(int localX, int localZ) {
        // Only 0..15 on each axis maps to one of the 256 stored columns; anything else would land
        // on another column or outside the array.
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15) {
            throw new IndexOutOfBoundsException("Surface coordinate outside chunk: " + localX + "," + localZ);
        }
        int index = (localZ * 16) + localX;
        int topY = topHeights[index];
        int groundY = groundHeights[index];
        // Depth is never negative: top 70 over ground 72 gives 0, and top 75 over ground 70 gives
        // 5.
        return new SurfaceCell(
                topY,
                palette.get(Short.toUnsignedInt(topMaterials[index])),
                groundY,
                palette.get(Short.toUnsignedInt(groundMaterials[index])),
                Math.max(0, topY - groundY)
        );
    }

    /**
     * Builds a material from the block's registry id and tag locations; when the state holds a
     * fluid, the fluid's id and tags are added as well. orElseThrow fails if the holder carries no
     * registry key.
     */
    private static SurfaceMaterial material(BlockState state) {
        Holder<Block> holder = BuiltInRegistries.BLOCK.wrapAsHolder(state.getBlock());
        Identifier id = holder.unwrapKey().orElseThrow().identifier();
        Set<Identifier> tags = holder.tags().map(TagKey::location).collect(Collectors.toUnmodifiableSet());
        FluidState fluidState = state.getFluidState();
        if (fluidState.isEmpty()) {
            return new SurfaceMaterial(id, tags);
        }
        Holder<Fluid> fluidHolder = BuiltInRegistries.FLUID.wrapAsHolder(fluidState.getType());
        Identifier fluidId = fluidHolder.unwrapKey().orElseThrow().identifier();
        Set<Identifier> fluidTags = fluidHolder.tags().map(TagKey::location)
                .collect(Collectors.toUnmodifiableSet());
        return new SurfaceMaterial(id, tags, Optional.of(fluidId), fluidTags);
    }

    private static short paletteIndex(
            SurfaceMaterial material,
            List<SurfaceMaterial> palette,
            Map<SurfaceMaterial, Integer> lookup
    ) {
        // The palette grows only on a material's first appearance. The new entry takes the next
        // list position, and the lookup map returns that same index on every later hit.
        int index = lookup.computeIfAbsent(material, ignored -> {
            int next = palette.size();
            // Indices 0..65,535 fit an unsigned short, so an attempt to add a 65,537th entry is
            // refused.
            if (next > 65_535) {
                throw new IllegalStateException("Surface material palette exceeds unsigned-short capacity");
            }
            palette.add(material);
            return next;
        });
        // Values above 32,767 wrap to negative here; cell undoes this with Short.toUnsignedInt.
        return (short) index;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(value, maximum));
    }
}
