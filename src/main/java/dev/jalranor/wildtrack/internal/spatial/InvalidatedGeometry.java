/*
 * Wraps another geometry and reports its completeness as INVALIDATED. Every other answer,
 * including shape, bounds, fragments and containment tests, comes straight from the wrapped value.
 */
package dev.jalranor.wildtrack.internal.spatial;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.spatial.GeometryKind;
import dev.jalranor.wildtrack.api.spatial.SpatialGeometry;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Reports the delegate geometry as invalidated while forwarding everything else. */
public record InvalidatedGeometry(SpatialGeometry delegate) implements SpatialGeometry {
    /**
     * A null delegate is refused here; otherwise every forwarded call would fail later.
     */
    public InvalidatedGeometry {
        Objects.requireNonNull(delegate, "delegate");
    }

    @Override
    public GeometryKind kind() {
        return delegate.kind();
    }

    /**
     * Fixed regardless of what the delegate reports; this is the only answer the wrapper changes.
     */
    @Override
    public Completeness completeness() {
        return Completeness.INVALIDATED;
    }

    @Override
    public Confidence confidence() {
        return delegate.confidence();
    }

    @Override
    public AABB envelope() {
        return delegate.envelope();
    }

    /**
     * Fragments are forwarded unchanged, so distance and intersection queries give the same
     * results as for the unwrapped geometry.
     */
    @Override
    public List<AABB> knownFragments() {
        return delegate.knownFragments();
    }

    @Override
    public boolean contains(BlockPos position) {
        return delegate.contains(position);
    }

    @Override
    public boolean intersects(AABB bounds) {
        return delegate.intersects(bounds);
    }
}
