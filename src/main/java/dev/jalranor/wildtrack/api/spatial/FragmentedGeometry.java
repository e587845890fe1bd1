/*
 * A region made of one or more boxes, which may have gaps between them. The constructor validates
 * the kind, the fragments and the optional enclosing bounds. It then computes one envelope
 * spanning all fragments, widened by any enclosing bounds. Point and box queries test the
 * fragments themselves, so space inside the envelope that no fragment covers does not count as
 * part of the region.
 */
package dev.jalranor.wildtrack.api.spatial;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class FragmentedGeometry implements SpatialGeometry {
    private final GeometryKind kind;
    private final List<AABB> fragments;
    /**
     * Covers every fragment and, when given, the enclosing bounds, so it can be larger than the
     * union of the fragments.
     */
    private final AABB envelope;
    private final Completeness completeness;
    private final Confidence confidence;

    public FragmentedGeometry(
            GeometryKind kind,
            List<AABB> fragments,
            Completeness completeness,
            Confidence confidence
    ) {
        // Delegates with no enclosing bounds, so the envelope is exactly the fragments' combined
        // extent.
        this(kind, fragments, completeness, confidence, null);
    }

    public FragmentedGeometry(
            GeometryKind kind,
            List<AABB> fragments,
            Completeness completeness,
            Confidence confidence,
            AABB enclosingBounds
    ) {
        // BOUNDING_BOX and RADIUS are rejected, because those kinds have their own geometry types.
        if (kind != GeometryKind.PIECE && kind != GeometryKind.CELL_REGION && kind != GeometryKind.CUSTOM) {
            throw new IllegalArgumentException("Fragmented geometry requires PIECE, CELL_REGION, or CUSTOM kind");
        }
        // The empty check is needed because createEnvelope reads the first fragment without
        // checking the list size.
        if (fragments.isEmpty()) {
            throw new IllegalArgumentException("Fragmented geometry requires at least one fragment");
        }
        this.kind = kind;
        // The copy makes the list immutable and rejects null fragments, so knownFragments can hand
        // it out directly.
        this.fragments = List.copyOf(fragments);
        this.fragments.forEach(fragment -> Objects.requireNonNull(fragment, "fragment"));
        // Rejects NaN or infinite coordinates and any box with zero or negative extent on an axis.
        // For example, a box with minY equal to maxY fails here.
        if (enclosingBounds != null && (
                !Double.isFinite(enclosingBounds.minX)
                        || !Double.isFinite(enclosingBounds.minY)
                        || !Double.isFinite(enclosingBounds.minZ)
                        || !Double.isFinite(enclosingBounds.maxX)
                        || !Double.isFinite(enclosingBounds.maxY)
                        || !Double.isFinite(enclosingBounds.maxZ)
                        || enclosingBounds.maxX <= enclosingBounds.minX
                        || enclosingBounds.maxY <= enclosingBounds.minY
                        || enclosingBounds.maxZ <= enclosingBounds.minZ
        )) {
            throw new IllegalArgumentException("Enclosing bounds must be finite and non-empty");
        }
        AABB fragmentEnvelope = createEnvelope(this.fragments);
        // minmax takes the union of the two boxes. For example, fragments spanning x 0..4 with
        // enclosing bounds spanning x -2..3 give an envelope spanning x -2..4.
        this.envelope = enclosingBounds == null ? fragmentEnvelope : fragmentEnvelope.minmax(enclosingBounds);
        this.completeness = Objects.requireNonNull(completeness, "completeness");
        this.confidence = Objects.requireNonNull(confidence, "confidence");
    }

    /**
     * Folds each axis to its smallest minimum and largest maximum. For example, (0,0,0)-(1,1,1)
     * and (3,-2,0)-(4,0,2) give (0,-2,0)-(4,1,2).
     */
    private static AABB createEnvelope(List<AABB> fragments) {
        AABB first = fragments.getFirst();
        double minX = first.minX;
        double minY = first.minY;
        double minZ = first.minZ;
        double maxX = first.maxX;
        double maxY = first.maxY;
        double maxZ = first.maxZ;
        for (int index = 1; index < fragments.size(); index++) {
            AABB fragment = fragments.get(index);
            minX = Math.min(minX, fragment.minX);
            minY = Math.min(minY, fragment.minY);
            minZ = Math.min(minZ, fragment.minZ);
            maxX = Math.max(maxX, fragment.maxX);
            maxY = Math.max(maxY, fragment.maxY);
            maxZ = Math.max(maxZ, fragment.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public GeometryKind kind() {
        return kind;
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
        return fragments;
    }

    /**
     * Only a block whose center lies in some fragment counts, so blocks in gaps between fragments
     * are outside even though they are inside the envelope.
     */
    @Override
    public boolean contains(BlockPos position) {
        double x = position.getX() + 0.5D;
        double y = position.getY() + 0.5D;
        double z = position.getZ() + 0.5D;
        return fragments.stream().anyMatch(fragment -> fragment.contains(x, y, z));
    }

    @Override
    public boolean intersects(AABB bounds) {
        // The envelope covers every fragment, so testing it first never changes the answer. It
        // only skips the per-fragment scan when the query box is far away.
        return envelope.intersects(bounds)
                && fragments.stream().anyMatch(fragment -> fragment.intersects(bounds));
    }
}
