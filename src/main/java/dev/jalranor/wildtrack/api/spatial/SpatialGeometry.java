/*
 * The common contract for spatial regions: their kind, completeness, confidence, enclosing box,
 * covering boxes, and point and box membership tests.
 */
package dev.jalranor.wildtrack.api.spatial;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public interface SpatialGeometry {
    GeometryKind kind();

    Completeness completeness();

    Confidence confidence();

    AABB envelope();

    List<AABB> knownFragments();

    boolean contains(BlockPos position);

    boolean intersects(AABB bounds);
}
