/*
 * Hooks the start and the return of ChunkStatusTasks.generateFeatures and reports the chunk to
 * WorldgenObservationBridge. The head hook runs before any feature work, and the return hook runs
 * when the method hands back its future. Both pass the server level from the WorldGenContext and
 * the same chunk, so the bridge can pair the two calls.
 */
package dev.jalranor.wildtrack.mixin;

import dev.jalranor.wildtrack.internal.worldgen.WorldgenObservationBridge;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Notifies the worldgen bridge when feature generation for a chunk starts
/// and when the feature step returns.
@Mixin(ChunkStatusTasks.class)
abstract class ChunkStatusTasksMixin {
    @Inject(method = "generateFeatures", at = @At("HEAD"))
    private static void wildtrack$prepareFeatureContext(final WorldGenContext context,
                                                        final ChunkStep step,
                                                        final StaticCache2D<GenerationChunkHolder> neighbors,
                                                        final ChunkAccess chunk,
                                                        final CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback) {
        // Runs before generateFeatures does any of its own work.
        WorldgenObservationBridge.featuresStarting(context.level(), chunk);
    }

    @Inject(method = "generateFeatures", at = @At("RETURN"))
    private static void wildtrack$releaseFeatureContext(final WorldGenContext context,
                                                        final ChunkStep step,
                                                        final StaticCache2D<GenerationChunkHolder> neighbors,
                                                        final ChunkAccess chunk,
                                                        final CallbackInfoReturnable<CompletableFuture<ChunkAccess>> callback) {
        // Fires when generateFeatures returns its CompletableFuture, which need not mean the
        // future has completed.
        WorldgenObservationBridge.featuresComplete(context.level(), chunk);
    }
}
