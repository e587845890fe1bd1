/*
 * Computes the squared distance from a point to a geometry by clamping the point into axis-aligned
 * boxes. The geometry's known fragments are measured when there are any, and its envelope
 * otherwise, with the smallest result kept. The HORIZONTAL metric ignores Y; any other metric
 * includes it.
 */
package dev.jalranor.wildtrack.internal.spatial;

import dev.jalranor.wildtrack.api.spatial.DistanceMetric;
import dev.jalranor.wildtrack.api.spatial.SpatialGeometry;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GeometryDistances {
    private GeometryDistances() {
    }

    public static double distanceSquared(Vec3 origin, SpatialGeometry geometry, DistanceMetric metric) {
        // With no fragments, the envelope is the only shape to measure against.
        List<AABB> fragments = geometry.knownFragments();
        if (fragments.isEmpty()) {
            return distanceSquared(origin, geometry.envelope(), metric);
        }
        // Starting at infinity lets the first fragment always set the minimum.
        double nearest = Double.POSITIVE_INFINITY;
        for (AABB fragment : fragments) {
            nearest = Math.min(nearest, distanceSquared(origin, fragment, metric));
        }
        return nearest;
    }

    /**
     * Clamping the origin into the box gives the closest point in it, so a point inside scores 0.
     * For origin (10, 64, 0) and a box spanning x 0..4 and z -2..2, x clamps to 4 and z stays 0,
     * giving 36 horizontally.
     */
    public static double distanceSquared(Vec3 origin, AABB bounds, DistanceMetric metric) {
        double x = clamp(origin.x, bounds.minX, bounds.maxX);
        double z = clamp(origin.z, bounds.minZ, bounds.maxZ);
        double deltaX = origin.x - x;
        double deltaZ = origin.z - z;
        if (metric == DistanceMetric.HORIZONTAL) {
            // Results stay squared, so callers can compare them without a square root.
            return (deltaX * deltaX) + (deltaZ * deltaZ);
        }
        double y = clamp(origin.y, bounds.minY, bounds.maxY);
        double deltaY = origin.y - y;
        return (deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
