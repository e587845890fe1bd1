package dev.jalranor.wildtrack.api.spatial;

import net.minecraft.world.phys.Vec3;

/**
 * How distance is measured. The ordinal goes over the network, so constants keep their order.
 */
public enum DistanceMetric {
    EUCLIDEAN_3D,
    /**
     * Ignores Y, so a radius becomes a vertical cylinder.
     */
    HORIZONTAL;

    public double distanceSquared(Vec3 first, Vec3 second) {
        double deltaX = first.x - second.x;
        double deltaZ = first.z - second.z;
        double deltaY = this == HORIZONTAL ? 0.0D : first.y - second.y;
        return (deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ);
    }
}
