/*
 * An axis-aligned box region with its completeness and confidence. The record accessors for
 * envelope, completeness and confidence satisfy the SpatialGeometry methods of the same names. The
 * box is the envelope and also its only known fragment.
 */
package dev.jalranor.wildtrack.api.spatial;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public record BoxGeometry(
        AABB envelope,
        Completeness completeness,
        Confidence confidence
) implements SpatialGeometry {
    public BoxGeometry {
        Objects.requireNonNull(envelope, "envelope");
        Objects.requireNonNull(completeness, "completeness");
        Objects.requireNonNull(confidence, "confidence");
    }

    @Override
    public GeometryKind kind() {
        return GeometryKind.BOUNDING_BOX;
    }

    @Override
    public List<AABB> knownFragments() {
        return List.of(envelope);
    }

    /**
     * Tests the block's center point rather than its corner, so block (2, 5, -1) is checked at
     * (2.5, 5.5, -0.5).
     */
    @Override
    public boolean contains(BlockPos position) {
        return envelope.contains(
                position.getX() + 0.5D,
                position.getY() + 0.5D,
                position.getZ() + 0.5D
        );
    }

    @Override
    public boolean intersects(AABB bounds) {
        return envelope.intersects(bounds);
    }
}
