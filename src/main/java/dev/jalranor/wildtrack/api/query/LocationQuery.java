/*
 * Describes a bounded search for location snapshots: a selector, an optional origin, distance
 * limit and bounding box, accepted completeness states, a confidence floor, a result limit, a
 * candidate budget and a geometry mode. The compact canonical constructor normalizes and validates
 * every field, so instances made directly, through the nine-argument constructor or through
 * Builder all obey the same rules. Builder keeps nullable working values and defaults, and
 * converts them to Optionals only in build, where that validation runs.
 */
package dev.jalranor.wildtrack.api.query;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.spatial.DistanceMetric;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Immutable request for matching semantic location snapshots. */
public record LocationQuery(
        LocationSelector selector,
        Optional<Vec3> origin,
        OptionalDouble maximumDistance,
        DistanceMetric distanceMetric,
        Optional<AABB> intersection,
        Set<Completeness> acceptedCompleteness,
        double minimumConfidence,
        int limit,
        int candidateBudget,
        QueryGeometryMode geometryMode) {

    /**
     * DEFAULT_LIMIT and DEFAULT_CANDIDATE_BUDGET are what Builder uses when unset; the MAX
     * constants are the inclusive upper bounds the constructor enforces.
     */
    public static final int DEFAULT_LIMIT = 256;
    public static final int MAX_LIMIT = 4_096;
    public static final int DEFAULT_CANDIDATE_BUDGET = 8_192;
    public static final int MAX_CANDIDATE_BUDGET = 65_536;

    /**
     * Omits the geometry mode and delegates with KNOWN_GEOMETRY, the same default Builder uses.
     */
    public LocationQuery(
            LocationSelector selector,
            Optional<Vec3> origin,
            OptionalDouble maximumDistance,
            DistanceMetric distanceMetric,
            Optional<AABB> intersection,
            Set<Completeness> acceptedCompleteness,
            double minimumConfidence,
            int limit,
            int candidateBudget) {
        this(
                selector,
                origin,
                maximumDistance,
                distanceMetric,
                intersection,
                acceptedCompleteness,
                minimumConfidence,
                limit,
                candidateBudget,
                QueryGeometryMode.KNOWN_GEOMETRY);
    }

    public LocationQuery {
        Objects.requireNonNull(selector, "selector");
        // These checks reassign the same value; absence must be an empty Optional, never null.
        origin = Objects.requireNonNull(origin, "origin");
        maximumDistance = Objects.requireNonNull(maximumDistance, "maximumDistance");
        distanceMetric = Objects.requireNonNull(distanceMetric, "distanceMetric");
        geometryMode = Objects.requireNonNull(geometryMode, "geometryMode");
        intersection = Objects.requireNonNull(intersection, "intersection");
        // Set.copyOf yields an unmodifiable set and throws on a null set or null element, so later
        // changes to the caller's set do not reach the query.
        acceptedCompleteness = Set.copyOf(acceptedCompleteness);

        // Distance is only checked when present; e.g. a limit of 50.0 without an origin fails, as
        // do NaN, infinity and -1.0, while 0.0 is allowed.
        if (maximumDistance.isPresent()) {
            double distance = maximumDistance.getAsDouble();
            if (origin.isEmpty()) {
                throw new IllegalArgumentException("A maximum distance requires an origin");
            }
            if (!Double.isFinite(distance) || distance < 0.0) {
                throw new IllegalArgumentException("Maximum distance must be finite and non-negative");
            }
        }
        // isFinite runs first because NaN makes every comparison false and would otherwise pass
        // both range checks.
        if (!Double.isFinite(minimumConfidence) || minimumConfidence < 0.0 || minimumConfidence > 1.0) {
            throw new IllegalArgumentException("Minimum confidence must be between 0 and 1");
        }
        // Unlike selector facets, where an empty set means any, an empty completeness set is an
        // error rather than a wildcard.
        if (acceptedCompleteness.isEmpty()) {
            throw new IllegalArgumentException("At least one completeness state must be accepted");
        }
        // Both ranges are inclusive; e.g. limit 4096 passes and 4097 throws, and a candidate
        // budget of 0 is refused.
        if (limit < 1 || limit > MAX_LIMIT) {
            throw new IllegalArgumentException("Limit must be between 1 and " + MAX_LIMIT);
        }
        if (candidateBudget < 1 || candidateBudget > MAX_CANDIDATE_BUDGET) {
            throw new IllegalArgumentException(
                    "Candidate budget must be between 1 and " + MAX_CANDIDATE_BUDGET);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder whose setters return this for chaining; unset fields keep the defaults
     * below. Numeric setters store values unchecked, so bad values only fail in build.
     */
    public static final class Builder {
        private LocationSelector selector = LocationSelector.any();
        private Vec3 origin;
        /**
         * Null means no distance limit; the boxed type keeps absence distinct from 0.0, which is a
         * valid limit.
         */
        private Double maximumDistance;
        private DistanceMetric distanceMetric = DistanceMetric.EUCLIDEAN_3D;
        private AABB intersection;
        /**
         * Defaults to accepting PREDICTED, PARTIAL and COMPLETE.
         */
        private Set<Completeness> acceptedCompleteness =
                EnumSet.of(Completeness.PREDICTED, Completeness.PARTIAL, Completeness.COMPLETE);
        /**
         * Defaults to 0.0, which accepts any confidence.
         */
        private double minimumConfidence;
        private int limit = DEFAULT_LIMIT;
        private int candidateBudget = DEFAULT_CANDIDATE_BUDGET;
        private QueryGeometryMode geometryMode = QueryGeometryMode.KNOWN_GEOMETRY;

        public Builder selector(LocationSelector selector) {
            this.selector = Objects.requireNonNull(selector, "selector");
            return this;
        }

        /** Sets how the query treats location geometry. */
        public Builder geometryMode(QueryGeometryMode geometryMode) {
            this.geometryMode = Objects.requireNonNull(geometryMode, "geometryMode");
            return this;
        }

        public Builder origin(Vec3 origin) {
            this.origin = Objects.requireNonNull(origin, "origin");
            return this;
        }

        /**
         * Sets distance and metric together; the distance is not checked here, and build fails
         * unless an origin was also set.
         */
        public Builder within(double maximumDistance, DistanceMetric metric) {
            this.maximumDistance = maximumDistance;
            this.distanceMetric = Objects.requireNonNull(metric, "metric");
            return this;
        }

        public Builder intersecting(AABB bounds) {
            this.intersection = Objects.requireNonNull(bounds, "bounds");
            return this;
        }

        /**
         * Copies at once, so later changes to states do not affect the builder, and null elements
         * throw here rather than at build.
         */
        public Builder acceptedCompleteness(Set<Completeness> states) {
            this.acceptedCompleteness = Set.copyOf(states);
            return this;
        }

        public Builder minimumConfidence(double minimumConfidence) {
            this.minimumConfidence = minimumConfidence;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder candidateBudget(int candidateBudget) {
            this.candidateBudget = candidateBudget;
            return this;
        }

        /**
         * Converts nullable fields to Optionals and runs the canonical constructor, so invalid
         * setter values surface here as IllegalArgumentException.
         */
        public LocationQuery build() {
            return new LocationQuery(
                    selector,
                    Optional.ofNullable(origin),
                    maximumDistance == null ? OptionalDouble.empty() : OptionalDouble.of(maximumDistance),
                    distanceMetric,
                    Optional.ofNullable(intersection),
                    acceptedCompleteness,
                    minimumConfidence,
                    limit,
                    candidateBudget,
                    geometryMode);
        }
    }
}
