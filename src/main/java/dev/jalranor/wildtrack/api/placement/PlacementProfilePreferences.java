/*
 * Each public factory picks one measurement out of a PlacementContext and hands it to target,
 * which scores how close the value is to an ideal. The score falls linearly from 1.0 at the ideal
 * to 0.0 at zeroScoreDistance away on either side, and stays at 0.0 beyond that. When the profile,
 * void shape, watercourse fragment or matching classification is absent, the result is an unknown
 * evaluation rather than a low score. All ids use the wildtrack namespace under preference/.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.subterranean.LargestVoidShape;

import java.util.Objects;
import java.util.OptionalDouble;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.minecraft.resources.Identifier;

/**
 * Small factories turn numeric profile values into reusable target-fit leaves.
 */
public final class PlacementProfilePreferences {
	private PlacementProfilePreferences() {
	}

	/**
	 * orElseThrow cannot fire here because presence is checked just before it. The same pattern is
	 * used for every profile-based factory below.
	 */
	public static PlacementPreference targetSlope(double ideal, double zeroScoreDistance) {
		return target(id("terrain/slope"), "slope", context -> context.terrain().profile().isPresent()
			? OptionalDouble.of(context.terrain().profile().orElseThrow().slopeDegrees())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetRoughness(double ideal, double zeroScoreDistance) {
		return target(id("terrain/roughness"), "roughness", context -> context.terrain().profile().isPresent()
			? OptionalDouble.of(context.terrain().profile().orElseThrow().roughness())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetRelativeElevation(double ideal, double zeroScoreDistance) {
		return target(id("terrain/relative_elevation"), "relative elevation", context -> context.terrain().profile().isPresent()
			? OptionalDouble.of(context.terrain().profile().orElseThrow().relativeElevation())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	/**
	 * Reads the surface profile, so an absent surface profile makes this unknown even when terrain
	 * is present.
	 */
	public static PlacementPreference targetCanopyCoverage(double ideal, double zeroScoreDistance) {
		return target(id("surface/canopy_coverage"), "canopy coverage", context -> context.surface().profile().isPresent()
			? OptionalDouble.of(context.surface().profile().orElseThrow().canopyCoverage())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetPlantCoverage(double ideal, double zeroScoreDistance) {
		return target(id("surface/plant_coverage"), "plant coverage", context -> context.surface().profile().isPresent()
			? OptionalDouble.of(context.surface().profile().orElseThrow().plantCoverage())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	/**
	 * Reads the environment profile.
	 */
	public static PlacementPreference targetBiomeBoundaryStrength(double ideal, double zeroScoreDistance) {
		return target(id("environment/biome_boundary_strength"), "biome boundary strength", context -> context.environment().profile().isPresent()
			? OptionalDouble.of(context.environment().profile().orElseThrow().biomeBoundaryStrength())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	/**
	 * Reads the subterranean profile; the fluid fraction and void share factories below use the
	 * same source.
	 */
	public static PlacementPreference targetUndergroundAirFraction(double ideal, double zeroScoreDistance) {
		return target(id("subterranean/air_fraction"), "underground air fraction", context -> context.subterranean().profile().isPresent()
			? OptionalDouble.of(context.subterranean().profile().orElseThrow().undergroundAirFraction())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetUndergroundFluidFraction(double ideal, double zeroScoreDistance) {
		return target(id("subterranean/fluid_fraction"), "underground fluid fraction", context -> context.subterranean().profile().isPresent()
			? OptionalDouble.of(context.subterranean().profile().orElseThrow().undergroundFluidFraction())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetLargestVoidShare(double ideal, double zeroScoreDistance) {
		return target(id("subterranean/largest_void_share"), "largest void share", context -> context.subterranean().profile().isPresent()
			? OptionalDouble.of(context.subterranean().profile().orElseThrow().largestVoidShare())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	/**
	 * Delegates to targetLargestVoid, giving the id subterranean/largest_void_width.
	 */
	public static PlacementPreference targetLargestVoidWidth(double ideal, double zeroScoreDistance) {
		return targetLargestVoid("width", shape -> shape.widthBlocks(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetLargestVoidHeight(double ideal, double zeroScoreDistance) {
		return targetLargestVoid("height", shape -> shape.heightBlocks(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetLargestVoidDepth(double ideal, double zeroScoreDistance) {
		return targetLargestVoid("depth", shape -> shape.depthBlocks(), ideal, zeroScoreDistance);
	}

	/**
	 * The id keeps fill_fraction, but the explanation names it "largest void fill fraction".
	 */
	public static PlacementPreference targetLargestVoidFillFraction(double ideal, double zeroScoreDistance) {
		return targetLargestVoid("fill_fraction", shape -> shape.fillFraction(), ideal, zeroScoreDistance);
	}

	/**
	 * Needs a watercourse fragment. The shorter PlacementContext constructors set the watercourse
	 * to unknown, and when that leaves no fragment this is unknown.
	 */
	public static PlacementPreference targetWatercourseWidth(double ideal, double zeroScoreDistance) {
		return target(id("watercourse/width"), "watercourse width", context -> context.watercourse().fragment().isPresent()
			? OptionalDouble.of(context.watercourse().fragment().orElseThrow().approximateWidthBlocks())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	public static PlacementPreference targetWatercourseConfidence(double ideal, double zeroScoreDistance) {
		return target(id("watercourse/confidence"), "watercourse confidence", context -> context.watercourse().fragment().isPresent()
			? OptionalDouble.of(context.watercourse().fragment().orElseThrow().confidence())
			: OptionalDouble.empty(), ideal, zeroScoreDistance);
	}

	/**
	 * The id is the same for every environment type, so two of these preferences differ only by
	 * their explanation. The measurement is the highest confidence among classifications of the
	 * given type; classifications without a confidence add nothing, and no match gives an unknown
	 * evaluation.
	 */
	public static PlacementPreference targetClassificationConfidence(Identifier environmentType, double ideal, double zeroScoreDistance) {
		Objects.requireNonNull(environmentType, "environmentType");
		return target(
			Identifier.fromNamespaceAndPath("wildtrack", "preference/classification_confidence"),
			"classification confidence for " + environmentType,
			context -> context.classifications().classifications().stream()
				.filter(value -> value.environmentType().equals(environmentType))
				.flatMapToDouble(value -> value.confidence().stream())
				.max(),
			ideal,
			zeroScoreDistance
		);
	}

	/**
	 * The void shape is optional inside an optional profile, and either one being absent yields an
	 * empty measurement.
	 */
	private static PlacementPreference targetLargestVoid(String measurement, ToDoubleFunction<LargestVoidShape> extractor, double ideal, double zeroScoreDistance) {
		return target(
			id("subterranean/largest_void_" + measurement),
			"largest void " + measurement.replace('_', ' '),
			context -> context.subterranean().profile()
				.flatMap(profile -> profile.largestVoidShape())
				.map(shape -> OptionalDouble.of(extractor.applyAsDouble(shape)))
				.orElseGet(OptionalDouble::empty),
			ideal,
			zeroScoreDistance
		);
	}

	/**
	 * Public so that callers can score any measurement they can extract from a context in the same
	 * linear way.
	 */
	public static PlacementPreference target(
		Identifier id,
		String measurementName,
		Function<PlacementContext, OptionalDouble> measurement,
		double ideal,
		double zeroScoreDistance
	) {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(measurementName, "measurementName");
		Objects.requireNonNull(measurement, "measurement");
		// Checked once when the preference is built: a zero or negative distance would make the
		// division meaningless or invert the score.
		if (!Double.isFinite(ideal) || !Double.isFinite(zeroScoreDistance) || zeroScoreDistance <= 0.0) {
			throw new IllegalArgumentException("Preference ideal must be finite and score distance finite and positive");
		}
		return context -> {
			Objects.requireNonNull(context, "context");
			OptionalDouble measured = Objects.requireNonNull(measurement.apply(context), "measurement result");
			if (measured.isEmpty()) {
				return PlacementPreferenceEvaluation.unknown(id, measurementName + " unavailable");
			}
			double value = measured.getAsDouble();
			// A non-finite measurement throws at evaluation time instead of becoming unknown, so
			// extractors must return empty for missing data.
			if (!Double.isFinite(value)) {
				throw new IllegalArgumentException("Measured preference value must be finite");
			}
			// With ideal 10 and distance 20, a value of 15 gives 1 - 5/20 = 0.75, and a value of
			// 35 gives -0.25, which is clamped to 0.0. The result is always within [0, 1], so the
			// evaluation check passes.
			double score = Math.max(0.0, 1.0 - (Math.abs(value - ideal) / zeroScoreDistance));
			return PlacementPreferenceEvaluation.leaf(id, score, measurementName + "=" + value + " ideal=" + ideal);
		};
	}

	/**
	 * Prefixes every path with preference/ in the wildtrack namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("wildtrack", "preference/" + path);
	}
}
