/*
 * Bundles all evidence gathered for one placement query into one immutable record that conditions
 * and preferences read: terrain, environment, surface, subterranean, entrance proximity,
 * classifications and watercourse results, plus an extension map. The shorter constructors chain
 * into one another, each filling one further domain before passing on, so the five-argument form
 * reaches the canonical constructor through three hops. withExtensions is the one way shown to
 * swap the extension map while keeping every evidence domain.
 */
package dev.jalranor.wildtrack.api.placement;

import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationContext;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationQuery;
import dev.jalranor.wildtrack.api.classification.EnvironmentClassificationResult;
import dev.jalranor.wildtrack.api.classification.WatercourseQueryResult;
import dev.jalranor.wildtrack.api.context.ContextValueMap;
import dev.jalranor.wildtrack.api.environment.EnvironmentQueryResult;
import dev.jalranor.wildtrack.api.subterranean.EntranceProximityResult;
import dev.jalranor.wildtrack.api.subterranean.EntranceProximityStatus;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQueryResult;
import dev.jalranor.wildtrack.api.surface.SurfaceQueryResult;
import dev.jalranor.wildtrack.api.terrain.TerrainQueryResult;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Accumulates independent direct-evidence domains; the shorter constructors fill domains that were
 * not supplied with unknown or empty defaults.
 */
public record PlacementContext(
	PlacementQuery query,
	TerrainQueryResult terrain,
	EnvironmentQueryResult environment,
	SurfaceQueryResult surface,
	SubterraneanQueryResult subterranean,
	EntranceProximityResult entranceProximity,
	EnvironmentClassificationResult classifications,
	WatercourseQueryResult watercourse,
	ContextValueMap extensions
) {
	/**
	 * Every component must be non-null, so absent evidence has to arrive as an unknown or empty
	 * result value, never as null.
	 */
	public PlacementContext {
		Objects.requireNonNull(query, "query");
		Objects.requireNonNull(terrain, "terrain");
		Objects.requireNonNull(environment, "environment");
		Objects.requireNonNull(surface, "surface");
		Objects.requireNonNull(subterranean, "subterranean");
		Objects.requireNonNull(entranceProximity, "entranceProximity");
		Objects.requireNonNull(classifications, "classifications");
		Objects.requireNonNull(watercourse, "watercourse");
		Objects.requireNonNull(extensions, "extensions");
	}

	public PlacementContext(
		PlacementQuery query,
		TerrainQueryResult terrain,
		EnvironmentQueryResult environment,
		SurfaceQueryResult surface,
		SubterraneanQueryResult subterranean,
		EntranceProximityResult entranceProximity,
		EnvironmentClassificationResult classifications
	) {
		// Watercourse becomes unknown and extensions empty; every other domain is taken as given.
		this(query, terrain, environment, surface, subterranean, entranceProximity, classifications, WatercourseQueryResult.unknown(), ContextValueMap.empty());
	}

	public PlacementContext(
		PlacementQuery query,
		TerrainQueryResult terrain,
		EnvironmentQueryResult environment,
		SurfaceQueryResult surface,
		SubterraneanQueryResult subterranean,
		EntranceProximityResult entranceProximity,
		EnvironmentClassificationResult classifications,
		ContextValueMap extensions
	) {
		// Same as the seven-argument form, except that the caller's extension map is kept.
		this(query, terrain, environment, surface, subterranean, entranceProximity, classifications, WatercourseQueryResult.unknown(), extensions);
	}

	public PlacementContext(
		PlacementQuery query,
		TerrainQueryResult terrain,
		EnvironmentQueryResult environment,
		SurfaceQueryResult surface,
		SubterraneanQueryResult subterranean,
		EntranceProximityResult entranceProximity
	) {
		// The classification result carries an empty classification list, and its query copies
		// dimension, X, Z, sample radius and heightmap type from the placement query; blockY is
		// not carried over. Watercourse and extensions are then filled by the seven-argument
		// constructor.
		this(
			query,
			terrain,
			environment,
			surface,
			subterranean,
			entranceProximity,
			new EnvironmentClassificationResult(new EnvironmentClassificationContext(
				new EnvironmentClassificationQuery(
					query.dimension(),
					query.blockX(),
					query.blockZ(),
					query.sampleRadius(),
					query.heightmapType()
				),
				terrain,
				environment,
				surface
			), List.of())
		);
	}

	public PlacementContext(
		PlacementQuery query,
		TerrainQueryResult terrain,
		EnvironmentQueryResult environment,
		SurfaceQueryResult surface,
		SubterraneanQueryResult subterranean
	) {
		// Entrance proximity is PARTIAL with no value and a single chunk, the one holding the
		// query column. floorDiv rounds toward negative infinity, so blockX -1 gives chunk -1
		// where plain division would give 0; blockX 37 gives chunk 2.
		this(
			query,
			terrain,
			environment,
			surface,
			subterranean,
			new EntranceProximityResult(
				EntranceProximityStatus.PARTIAL,
				Optional.empty(),
				Set.of(new ChunkPos(Math.floorDiv(query.blockX(), 16), Math.floorDiv(query.blockZ(), 16)))
			)
		);
	}

	/**
	 * Returns a new record in which only the extension map differs; the current context is left
	 * unchanged.
	 */
	public PlacementContext withExtensions(ContextValueMap values) {
		return new PlacementContext(
			query,
			terrain,
			environment,
			surface,
			subterranean,
			entranceProximity,
			classifications,
			watercourse,
			values
		);
	}
}
