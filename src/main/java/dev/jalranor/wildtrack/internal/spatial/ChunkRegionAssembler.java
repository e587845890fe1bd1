/*
 * Splits a map of chunk fragments into connected groups with a breadth-first search over chunk
 * faces. Seeds are taken in x-then-z order, and each chunk is claimed by the first group to reach
 * it. Two chunks join only when the caller's EdgeConnection accepts the step, which is asked from
 * the chunk being expanded toward a neighbour that is still unclaimed.
 */
package dev.jalranor.wildtrack.internal.spatial;

import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Groups adjacent chunk fragments into connected components.
 *
 * <p>A caller supplies the connectivity predicate that decides whether two
 * neighbouring fragments join across a shared face.</p>
 */
public final class ChunkRegionAssembler {
    /**
     * Orders chunks by x, then z; it fixes both the seed order and the order of chunks inside each
     * returned component.
     */
    private static final Comparator<ChunkPos> CHUNK_ORDER = Comparator
            .comparingInt(ChunkPos::x)
            .thenComparingInt(ChunkPos::z);

    private ChunkRegionAssembler() {
    }

    /**
     * Connects fragments into components.
     *
     * @param fragments geometry fragments by chunk
     * @param connection directional predicate for a pair of fragments
     * @param <T> fragment representation
     * @return deterministic connected components; missing chunks are simple boundaries
     */
    public static <T> List<List<ChunkPos>> components(Map<ChunkPos, T> fragments, EdgeConnection<T> connection) {
        Objects.requireNonNull(fragments, "fragments");
        Objects.requireNonNull(connection, "connection");
        // Nulls are rejected before any traversal, so the predicate never receives a null position
        // or fragment.
        fragments.forEach((position, value) -> {
            Objects.requireNonNull(position, "fragment position");
            Objects.requireNonNull(value, "fragment value");
        });

        // Sorting the seeds makes the output independent of the map's iteration order.
        List<ChunkPos> starts = fragments.keySet().stream().sorted(CHUNK_ORDER).toList();
        Set<ChunkPos> remaining = new HashSet<>(fragments.keySet());
        List<List<ChunkPos>> components = new ArrayList<>();
        for (ChunkPos start : starts) {
            // A false result means an earlier component already claimed this chunk, so it starts
            // no new one.
            if (!remaining.remove(start)) {
                continue;
            }
            ArrayDeque<ChunkPos> queue = new ArrayDeque<>();
            List<ChunkPos> component = new ArrayList<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                ChunkPos current = queue.removeFirst();
                component.add(current);
                for (CardinalChunkFace face : CardinalChunkFace.values()) {
                    ChunkPos neighbor = new ChunkPos(
                            current.x() + face.chunkOffsetX(),
                            current.z() + face.chunkOffsetZ());
                    // Neighbours absent from fragments or already claimed are skipped. As a
                    // result, each unordered pair of chunks is asked about at most once, from
                    // whichever one is expanded first.
                    if (!remaining.contains(neighbor)) {
                        continue;
                    }
                    if (connection.connects(
                            current,
                            fragments.get(current),
                            face,
                            neighbor,
                            fragments.get(neighbor))) {
                        // Claiming on enqueue rather than on dequeue keeps each chunk from
                        // entering the queue twice.
                        remaining.remove(neighbor);
                        queue.addLast(neighbor);
                    }
                }
            }
            // BFS visiting order depends on face order, so the component is re-sorted to give a
            // stable result.
            component.sort(CHUNK_ORDER);
            components.add(List.copyOf(component));
        }
        return List.copyOf(components);
    }

    @FunctionalInterface
    public interface EdgeConnection<T> {
        boolean connects(
                ChunkPos from,
                T fromFragment,
                CardinalChunkFace face,
                ChunkPos to,
                T toFragment
        );
    }
}
