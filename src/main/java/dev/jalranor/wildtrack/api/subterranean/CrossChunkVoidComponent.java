/*
 * Validates a cavity spanning several chunks and keeps immutable copies of its chunk set and its
 * fragment list.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * A cavity spanning the chunks through which it was discovered.
 */
public record CrossChunkVoidComponent(
    Set<ChunkPos> chunks,
    long blocks,
    boolean surfaceConnected,
    boolean openFrontier,
    List<KnownVoidShape> fragments
) {
    public CrossChunkVoidComponent {
        chunks = Set.copyOf(chunks);
        fragments = List.copyOf(fragments);
        // A component needs at least one chunk, at least one block and at least one fragment.
        if (chunks.isEmpty() || blocks < 1L || fragments.isEmpty()) {
            throw new IllegalArgumentException("Cross-chunk void component must contain known fragments");
        }
        // Every fragment's chunk must be in the set, but a listed chunk need not have a fragment.
        if (!chunks.containsAll(fragments.stream().map(KnownVoidShape::chunk).toList())) {
            throw new IllegalArgumentException("Void fragments must belong to component chunks");
        }
    }
}
