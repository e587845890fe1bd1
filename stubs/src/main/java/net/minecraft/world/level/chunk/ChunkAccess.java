// Stand-in for the host (Minecraft 26.1, Fabric Loader, Fabric API, DataFixerUpper), which no registry serves here: plain, for the mod to run.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A chunk column: block sections, a biome per 4x4x4 cell, structure starts and references. */
public class ChunkAccess {
    protected final ChunkPos pos;
    protected final int minY;
    protected final LevelChunkSection[] sections;
    protected final Holder<Biome>[] biomes;
    protected final Map<Structure, StructureStart> starts;
    protected final Map<Structure, LongSet> references;

    @SuppressWarnings("unchecked")
    public ChunkAccess(ChunkPos pos, int minY, int height, Holder<Biome> biome) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[height >> 4];
        Arrays.setAll(sections, ignored -> new LevelChunkSection());
        this.biomes = new Holder[16 * (height >> 2)];
        Arrays.fill(biomes, biome);
        this.starts = new LinkedHashMap<>();
        this.references = new LinkedHashMap<>();
    }

    protected ChunkAccess(ChunkAccess from) {
        this.pos = from.pos;
        this.minY = from.minY;
        this.sections = from.sections;
        this.biomes = from.biomes;
        this.starts = from.starts;
        this.references = from.references;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return sections.length << 4;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - (minY >> 4);
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) {
            return null;
        }
        BlockState previous = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return previous == state ? null : previous;
    }

    /** The Y of the top block the heightmap counts, or one below the bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // This stub scans the column downward on every call, where the game reads a heightmap it
        // keeps updated as blocks change. The result is the same: the Y of the top block the type
        // counts, or minY - 1 for an empty column.
        for (int y = minY + getHeight() - 1; y >= minY; y--) {
            if (type.counts(getBlockState(cursor.set(x, y, z)))) {
                return y;
            }
        }
        return minY - 1;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int layers = biomes.length / 16;
        int layer = Math.clamp(quartY - (minY >> 2), 0, layers - 1);
        return biomes[layer * 16 + (quartZ & 3) * 4 + (quartX & 3)];
    }

    public void setBiome(int quartX, int quartY, int quartZ, Holder<Biome> biome) {
        biomes[(quartY - (minY >> 2)) * 16 + (quartZ & 3) * 4 + (quartX & 3)] = biome;
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return starts;
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public Map<Structure, LongSet> getAllReferences() {
        return references;
    }

    public void addReferenceForStructure(Structure structure, long startChunk) {
        references.computeIfAbsent(structure, ignored -> new LongOpenHashSet()).add(startChunk);
    }
}
