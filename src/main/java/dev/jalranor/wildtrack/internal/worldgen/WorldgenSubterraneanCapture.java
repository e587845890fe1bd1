/*
 * Builds a subterranean profile for one generated chunk straight from its ChunkAccess. Surface
 * heights come from the MOTION_BLOCKING_NO_LEAVES heightmap, and every block from the chunk's
 * minimum Y up to one layer above the highest surface is sorted into air, solid or liquid and
 * packed two bits per cell. A content fingerprint is then computed from these arrays. Both are
 * passed to SubterraneanSampler.sample, together with a lookup that unpacks the classes.
 */
package dev.jalranor.wildtrack.internal.worldgen;

import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;
import dev.jalranor.wildtrack.internal.subterranean.SubterraneanContentFingerprint;
import dev.jalranor.wildtrack.internal.subterranean.SubterraneanSampler;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/// Samples one generated chunk directly from its `ChunkAccess`.
final class WorldgenSubterraneanCapture {
    private WorldgenSubterraneanCapture() {
    }

    static SubterraneanProfile capture(final ResourceKey<Level> dimension, final ChunkAccess chunk) {
        final var minY = chunk.getMinY();
        // Exclusive upper bound of the sampled layers, raised below to one above the highest
        // surface.
        var maxY = minY + 1;
        final var surfaceHeights = new int[256];
        for (var z = 0; z < 16; ++z)
            for (var x = 0; x < 16; ++x) {
                // The heightmap gives the top block's own Y; the surface is the first open Y above it.
                final var surface = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
                surfaceHeights[z * 16 + x] = surface;
                // The +1 keeps the surface layer itself inside the range, where it is stored as
                // air.
                maxY = Math.max(maxY, surface + 1);
            }

        // The cell count is layers times 256 columns, and multiplyExact throws instead of wrapping
        // on overflow.
        final var cells = Math.multiplyExact(maxY - minY, 256);
        // Two bits per cell: 0 = air, 1 = solid, 2 = liquid.
        final var classes = new byte[(cells + 3) / 4];
        final var position = new BlockPos.MutableBlockPos();
        for (var y = minY; y < maxY; ++y)
            for (var z = 0; z < 16; ++z)
                for (var x = 0; x < 16; ++x) {
                    final var column = z * 16 + x;
                    final byte classification;
                    // Cells at or above the column's surface are classed as air without reading
                    // the block.
                    if (y >= surfaceHeights[column]) {
                        classification = 0;
                    } else {
                        final var state = chunk.getBlockState(position.set(
                                chunk.getPos().getMinBlockX() + x,
                                y,
                                chunk.getPos().getMinBlockZ() + z));
                        // Air is tested first, so any non-air block carrying a fluid, waterlogged
                        // ones included, counts as liquid.
                        classification = state.isAir() ? (byte) 0
                                : !state.getFluidState().isEmpty() ? (byte) 2
                                : (byte) 1;
                    }
                    // Cells are ordered by layer, then z, then x.
                    final var cell = (y - minY) * 256 + column;
                    // The cell index divided by 4 picks the byte, and (cell & 3) * 2 picks the bit
                    // offset. For example, cell 5 lands in byte 1 at bit offset 2.
                    classes[cell >>> 2] |= (byte) (classification << (cell & 3) * 2);
                }

        final ContentFingerprint fingerprint = SubterraneanContentFingerprint.compute(minY, maxY, surfaceHeights, classes);
        return SubterraneanSampler.sample(dimension, chunk.getPos(), 0L, fingerprint, minY, maxY,
                surfaceHeights, (x, y, z) -> {
                    // x and z are local 0 to 15, and y is absolute within minY to maxY.
                    final var cell = (y - minY) * 256 + z * 16 + x;
                    return (byte) (classes[cell >>> 2] >>> (cell & 3) * 2 & 3);
                });
    }
}
