package dev.jalranor.wildtrack.mixin;

import dev.jalranor.wildtrack.internal.ServerChunkObservationBridge;
import dev.jalranor.wildtrack.internal.observation.BlockChangeImpact;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Observes block changes made through loaded chunks.
@Mixin(LevelChunk.class)
abstract class LevelChunkMixin {
    /**
     * This is bound to LevelChunk's own level field and is never assigned here.
     */
    @Shadow @Final private Level level;
    /**
     * The column's surface before the write, read at the head of setBlockState. Loaded chunks are
     * written on the server thread alone.
     */
    @Unique private int wildtrack$surfaceBefore;

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void wildtrack$readSurfaceBefore(final BlockPos pos,
                                             final BlockState state,
                                             final int flags,
                                             final CallbackInfoReturnable<@Nullable BlockState> callback) {
        this.wildtrack$surfaceBefore = wildtrack$surfaceY(pos);
    }

    /// Records block changes on server-side chunks. A null returned prior state
    /// means no change was made, so nothing is recorded.
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void wildtrack$markTerrainDirty(final BlockPos pos,
                                            final BlockState state,
                                            final int flags,
                                            final CallbackInfoReturnable<@Nullable BlockState> callback) {
        final var previous = callback.getReturnValue();
        // Client-side chunks are ignored, since the bridge takes a ServerLevel.
        if (previous == null || !(this.level instanceof ServerLevel serverLevel)) return;

        // Casting through Object is needed because this class is not a LevelChunk subtype at
        // compile time.
        final var chunk = (LevelChunk) (Object) this;
        // The higher of the surfaces before and after the write bounds the envelope, so a block
        // that caps a shaft, or the last one removed above a cave, counts as below the surface.
        final var surfaceY = Math.max(this.wildtrack$surfaceBefore, wildtrack$surfaceY(pos));
        final var inside = BlockChangeImpact.insideSubterraneanEnvelope(pos.getY(), surfaceY);
        final var impact = BlockChangeImpact.classify(previous, state, inside);
        ServerChunkObservationBridge.markDirty(serverLevel, chunk, pos, previous, state, impact);
    }

    /// The first open Y above the column's top block, as the subterranean capture reads it.
    @Unique
    private int wildtrack$surfaceY(final BlockPos pos) {
        // This is the same heightmap the subterranean capture uses, so the envelope test agrees
        // with sampled surfaces. floorMod maps negative world coordinates to local 0 to 15. For
        // example, x = -1 gives 15, where % would give -1.
        return ((LevelChunk) (Object) this).getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Math.floorMod(pos.getX(), 16),
                Math.floorMod(pos.getZ(), 16)) + 1;
    }
}
