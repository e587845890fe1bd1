/*
 * A round region with a center and radius. The sphere factory bounds it on all three axes with a
 * 3D distance, and the horizontal factory uses a horizontal distance within a caller-given
 * vertical range. Only these two factories can build an instance, because the constructor is
 * private, so the metric is always EUCLIDEAN_3D or HORIZONTAL. The constructor validates the
 * inputs and precomputes a box envelope. Queries test against that envelope first and then check
 * the exact distance.
 */
package dev.jalranor.wildtrack.api.spatial;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RadiusGeometry implements SpatialGeometry {
    private final Vec3 center;
    private final double radius;
    /**
     * The inclusive vertical range; for a sphere it is the center's height plus or minus the
     * radius.
     */
    private final double minY;
    private final double maxY;
    private final DistanceMetric metric;
    private final Completeness completeness;
    private final Confidence confidence;
    /**
     * Square in X and Z around the center, spanning minY..maxY vertically, so it encloses the
     * whole region.
     */
    private final AABB envelope;

    private RadiusGeometry(
            Vec3 center,
            double radius,
            double minY,
            double maxY,
            DistanceMetric metric,
            Completeness completeness,
            Confidence confidence
    ) {
        // A radius of zero is allowed, and gives a region of a single point or a vertical line.
        if (!Double.isFinite(radius) || radius < 0.0D) {
            throw new IllegalArgumentException("Radius must be finite and non-negative");
        }
        if (!Double.isFinite(minY) || !Double.isFinite(maxY) || minY > maxY) {
            throw new IllegalArgumentException("Vertical bounds must be finite and ordered");
        }
        this.center = Objects.requireNonNull(center, "center");
        this.radius = radius;
        this.minY = minY;
        this.maxY = maxY;
        this.metric = Objects.requireNonNull(metric, "metric");
        this.completeness = Objects.requireNonNull(completeness, "completeness");
        this.confidence = Objects.requireNonNull(confidence, "confidence");
        // For example, a sphere centered at (10,64,10) with radius 4 gets the envelope
        // (6,60,6)-(14,68,14).
        this.envelope = new AABB(
                center.x - radius,
                minY,
                center.z - radius,
                center.x + radius,
                maxY,
                center.z + radius
        );
    }

    public static RadiusGeometry sphere(
            Vec3 center,
            double radius,
            Completeness completeness,
            Confidence confidence
    ) {
        return new RadiusGeometry(
                center,
                radius,
                center.y - radius,
                center.y + radius,
                DistanceMetric.EUCLIDEAN_3D,
                completeness,
                confidence
        );
    }

    /**
     * Forms an upright cylinder: a horizontal circle swept between minY and maxY, which the caller
     * chooses independently of the radius.
     */
    public static RadiusGeometry horizontal(
            Vec3 center,
            double radius,
            double minY,
            double maxY,
            Completeness completeness,
            Confidence confidence
    ) {
        return new RadiusGeometry(
                center,
                radius,
                minY,
                maxY,
                DistanceMetric.HORIZONTAL,
                completeness,
                confidence
        );
    }

    public Vec3 center() {
        return center;
    }

    public double radius() {
        return radius;
    }

    public DistanceMetric metric() {
        return metric;
    }

    @Override
    public GeometryKind kind() {
        return GeometryKind.RADIUS;
    }

    @Override
    public Completeness completeness() {
        return completeness;
    }

    @Override
    public Confidence confidence() {
        return confidence;
    }

    @Override
    public AABB envelope() {
        return envelope;
    }

    @Override
    public List<AABB> knownFragments() {
        return List.of(envelope);
    }

    @Override
    public boolean contains(BlockPos position) {
        // Both vertical bounds are inclusive, and distances are compared squared to avoid a square
        // root.
        Vec3 point = Vec3.atCenterOf(position);
        return point.y >= minY
                && point.y <= maxY
                && metric.distanceSquared(center, point) <= radius * radius;
    }

    @Override
    public boolean intersects(AABB bounds) {
        if (!envelope.intersects(bounds)) {
            return false;
        }
        // Closest point of the bounds to the center decides the intersection.
        double x = clamp(center.x, bounds.minX, bounds.maxX);
        double z = clamp(center.z, bounds.minZ, bounds.maxZ);
        // The horizontal case ignores Y here, because the envelope test above already required the
        // bounds to overlap minY..maxY.
        if (metric == DistanceMetric.HORIZONTAL) {
            return horizontalDistanceSquared(x, z) <= radius * radius;
        }
        // A sphere also clamps Y and compares the full 3D squared distance to the center.
        double y = clamp(center.y, bounds.minY, bounds.maxY);
        return center.distanceToSqr(x, y, z) <= radius * radius;
    }

    private double horizontalDistanceSquared(double x, double z) {
        double deltaX = center.x - x;
        double deltaZ = center.z - z;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
