/*
 * Keeps the newest subterranean profile for each dimension and chunk in a size-bounded,
 * access-ordered map and answers queries from it. accept and forget change the store, and each
 * profile they remove is passed to the eviction listener. query, scanProgress and connectivity
 * read one chunk, plus its four horizontal neighbours for connectivity. region walks outward from
 * an origin through overlapping boundary openings, totals the reached chunks' statistics and, when
 * per-void boundary data is complete, joins void components across chunks. Every public method
 * synchronizes on the instance, and list orders break ties by chunk x, then z.
 */
package dev.jalranor.wildtrack.internal.subterranean;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;
import dev.jalranor.wildtrack.api.subterranean.BoundaryOpeningMask;
import dev.jalranor.wildtrack.api.subterranean.BoundaryVoidComponent;
import dev.jalranor.wildtrack.api.subterranean.CrossChunkVoidComponent;
import dev.jalranor.wildtrack.api.subterranean.HorizontalFace;
import dev.jalranor.wildtrack.api.subterranean.KnownVoidShape;
import dev.jalranor.wildtrack.api.subterranean.SparseBoundaryOpening;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanConnectivity;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanFrontier;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQuery;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanQueryResult;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanRegion;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanRegionQuery;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanScanPhase;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanScanProgress;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanService;
import dev.jalranor.wildtrack.api.subterranean.VoidMorphology;
import dev.jalranor.wildtrack.internal.spatial.ChunkRegionAssembler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Bounded latest-profile store with deterministic query assembly. */
public final class DefaultSubterraneanService implements SubterraneanService {
	/**
	 * Upper bound on retained profiles, checked to be at least 1, so the map can always keep the
	 * profile just accepted.
	 */
	private final int maximumProfiles;
	/**
	 * Supplies progress for chunks that have no retained profile; scanProgress only falls back to
	 * it on a miss.
	 */
	private final Function<SubterraneanQuery, SubterraneanScanProgress> scanProgressLookup;
	/**
	 * Receives each profile removed by capacity eviction or forget, after it has left the map.
	 */
	private final Consumer<SubterraneanProfile> evictionListener;
	/**
	 * Access-ordered (third constructor argument true), so every get or put moves the key to the
	 * end and the first key is the least recently used. Reads in query, scanProgress and
	 * connectivity therefore also protect a profile from eviction.
	 */
	private final LinkedHashMap<Key, SubterraneanProfile> profiles = new LinkedHashMap<>(32, 0.75F, true);

	/**
	 * Convenience form: progress for unknown chunks is always SubterraneanScanProgress.unknown(),
	 * and evictions are ignored.
	 */
	public DefaultSubterraneanService(int maximumProfiles) {
		this(maximumProfiles, ignored -> SubterraneanScanProgress.unknown(), ignored -> {
		});
	}

	public DefaultSubterraneanService(int maximumProfiles,
			Function<SubterraneanQuery, SubterraneanScanProgress> scanProgressLookup,
			Consumer<SubterraneanProfile> evictionListener) {
		if (maximumProfiles < 1) throw new IllegalArgumentException("Maximum profile count must be positive");
		this.maximumProfiles = maximumProfiles;
		this.scanProgressLookup = Objects.requireNonNull(scanProgressLookup, "scanProgressLookup");
		this.evictionListener = Objects.requireNonNull(evictionListener, "evictionListener");
	}

	/** Replaces a tile only when its snapshot revision is not older. */
	public synchronized boolean accept(SubterraneanProfile profile) {
		Objects.requireNonNull(profile, "profile");
		// Profiles are keyed by dimension and packed chunk coordinates, so a newer snapshot of the
		// same chunk overwrites the older one.
		Key key = new Key(profile.dimension(), profile.chunkPosition().pack());
		SubterraneanProfile current = this.profiles.get(key);
		// Only a strictly older revision is rejected; an equal revision replaces the stored
		// profile and refreshes its access position.
		if (current != null && current.revision() > profile.revision()) return false;
		this.profiles.put(key, profile);
		// The new entry sits at the end of the access order, so trimming from the front removes
		// the least recently used profiles. With a maximum of 1, accepting chunk B while A is
		// stored evicts A and keeps B.
		while (this.profiles.size() > this.maximumProfiles) {
			SubterraneanProfile evicted = this.profiles.remove(this.profiles.keySet().iterator().next());
			this.evictionListener.accept(evicted);
		}
		return true;
	}

	/** Removes a retained tile and notifies the eviction listener. */
	public synchronized void forget(ResourceKey<Level> dimension, ChunkPos chunk) {
		// A missing entry is a no-op, and the listener is not called.
		SubterraneanProfile profile = this.profiles.remove(new Key(dimension, chunk.pack()));
		if (profile != null) this.evictionListener.accept(profile);
	}

	public synchronized int retainedProfiles() {
		return this.profiles.size();
	}

	@Override
	public synchronized SubterraneanQueryResult query(SubterraneanQuery query) {
		SubterraneanProfile profile = this.profiles.get(new Key(query.dimension(), query.chunkPosition().pack()));
		// Absence maps to insufficientData rather than an empty optional; the presence of a
		// profile is the only test.
		return profile == null ? SubterraneanQueryResult.insufficientData() : SubterraneanQueryResult.available(profile);
	}

	/**
	 * Reports whether the exact tile is present and otherwise returns the scheduler-supplied
	 * explicit progress phase.
	 */
	@Override
	public synchronized SubterraneanScanProgress scanProgress(SubterraneanQuery query) {
		Objects.requireNonNull(query, "query");
		SubterraneanProfile profile = this.profiles.get(new Key(query.dimension(), query.chunkPosition().pack()));
		if (profile != null) {
			// A retained profile takes precedence over the scheduler lookup.
			return new SubterraneanScanProgress(SubterraneanScanPhase.AVAILABLE, profile.revision(), 0, 0);
		}
		// Only reached on a miss, so the lookup never overrides a retained revision.
		return this.scanProgressLookup.apply(query);
	}

	@Override
	public synchronized Optional<SubterraneanConnectivity> connectivity(SubterraneanQuery query) {
		SubterraneanProfile center = this.profiles.get(new Key(query.dimension(), query.chunkPosition().pack()));
		// Without the centre profile there is nothing to compare, so no faces are reported.
		if (center == null) return Optional.empty();
		EnumMap<HorizontalFace, Integer> overlaps = new EnumMap<>(HorizontalFace.class);
		EnumSet<HorizontalFace> missing = EnumSet.noneOf(HorizontalFace.class);
		for (HorizontalFace face : HorizontalFace.values()) {
			ChunkPos neighborPosition = new ChunkPos(query.chunkPosition().x() + face.chunkOffsetX(),
					query.chunkPosition().z() + face.chunkOffsetZ());
			SubterraneanProfile neighbor = this.profiles.get(new Key(query.dimension(), neighborPosition.pack()));
			// An absent neighbour counts as zero overlap and is also listed as missing, so callers
			// can tell unknown from closed.
			if (neighbor == null) {
				overlaps.put(face, 0);
				missing.add(face);
			} else overlaps.put(face, center.boundaryOpenings().get(face)
					.overlapCount(neighbor.boundaryOpenings().get(face.opposite())));
		}
		return Optional.of(new SubterraneanConnectivity(query.dimension(), query.chunkPosition(), center.revision(),
				overlaps, missing));
	}

	/**
	 * Assembles deterministic boundary connectivity outward from a known origin. Missing neighbors
	 * and truncation to the chunk limit mark the region partial.
	 */
	@Override
	public synchronized Optional<SubterraneanRegion> region(SubterraneanRegionQuery query) {
		Objects.requireNonNull(query, "query");
		// Only profiles in the queried dimension take part, indexed by plain ChunkPos for the
		// assembler.
		Map<ChunkPos, SubterraneanProfile> available = new HashMap<>();
		this.profiles.values().stream()
				.filter(profile -> profile.dimension().equals(query.dimension()))
				.forEach(profile -> available.put(profile.chunkPosition(), profile));
		if (!available.containsKey(query.origin())) return Optional.empty();
		// Coarse pass: chunks are grouped by whether any boundary openings overlap on a shared
		// face, and the group holding the origin is kept. The origin is in the map, so the group
		// it belongs to is the one selected.
		List<ChunkPos> coarseComponent = ChunkRegionAssembler.components(available,
						(firstPos, first, face, secondPos, second) -> overlaps(first, second, face) > 0)
				.stream().filter(chunks -> chunks.contains(query.origin())).findFirst().orElseThrow();
		Set<ChunkPos> component = Set.copyOf(coarseComponent);
		// Exact when each profile's list of boundary void components matches its boundary
		// component count, meaning no per-void data is missing.
		boolean sourceTopologyExact = coarseComponent.stream().allMatch(chunk -> {
			SubterraneanProfile profile = available.get(chunk);
			return profile.boundaryVoidComponents().size() == profile.boundaryConnectedComponents();
		});
		// When exact, the coarse group is narrowed to chunks joined to the origin through a single
		// void chain, since two chunks can share overlapping face cells that belong to different
		// voids.
		if (sourceTopologyExact) {
			Set<ChunkPos> exactChunks = new HashSet<>();
			assembleBoundaryComponents(Set.copyOf(coarseComponent), available).stream()
					.filter(voidComponent -> voidComponent.chunks().contains(query.origin()))
					.forEach(voidComponent -> exactChunks.addAll(voidComponent.chunks()));
			// Keeps the origin even when it has no boundary void component that reaches another
			// chunk.
			exactChunks.add(query.origin());
			component = Set.copyOf(exactChunks);
		}
		// Truncation is measured against the refined component, before the limit is applied.
		boolean truncated = component.size() > query.maximumChunks();
		// Nearest chunks first by Chebyshev distance from the origin, then x, then z. For origin
		// (0,0), chunk (1,1) has distance 1 and sorts before (2,-1) at distance 2.
		List<ChunkPos> selected = component.stream()
				.sorted(Comparator.comparingInt((ChunkPos chunk) -> Math.max(
								Math.abs(chunk.x() - query.origin().x()), Math.abs(chunk.z() - query.origin().z())))
						.thenComparingInt(ChunkPos::x).thenComparingInt(ChunkPos::z))
				.limit(query.maximumChunks()).toList();
		Set<ChunkPos> selectedSet = Set.copyOf(selected);

		Set<ChunkPos> missing = new HashSet<>();
		Set<SubterraneanFrontier> frontier = new HashSet<>();
		Map<ChunkPos, Long> revisions = new HashMap<>();
		long analyzed = 0;
		long air = 0;
		long fluid = 0;
		int largest = 0;
		long localComponents = 0;
		long boundaryComponents = 0;
		long surfaceComponents = 0;
		long entranceColumns = 0;
		List<KnownVoidShape> voidShapes = new ArrayList<>();
		int minimumY = Integer.MAX_VALUE;
		int maximumY = Integer.MIN_VALUE;

		// Totals cover only the selected chunks; chunks dropped by truncation contribute nothing.
		for (ChunkPos chunk : selected) {
			SubterraneanProfile profile = available.get(chunk);
			revisions.put(chunk, profile.revision());
			analyzed += profile.analyzedUndergroundBlocks();
			air += profile.undergroundAirBlocks();
			fluid += profile.undergroundFluidBlocks();
			largest = Math.max(largest, profile.largestVoidBlocks());
			localComponents += profile.connectedVoidComponents();
			boundaryComponents += profile.boundaryConnectedComponents();
			surfaceComponents += profile.surfaceConnectedComponents();
			entranceColumns += profile.entranceCandidates().candidateCount();
			profile.largestVoidShape().ifPresent(shape ->
					voidShapes.add(new KnownVoidShape(chunk, shape, VoidMorphology.classify(shape))));
			// minimumAirY and maximumAirY are read together; maximumAirY is assumed present
			// whenever minimumAirY is.
			if (profile.minimumAirY().isPresent()) {
				minimumY = Math.min(minimumY, profile.minimumAirY().getAsInt());
				maximumY = Math.max(maximumY, profile.maximumAirY().getAsInt());
			}
			for (HorizontalFace face : HorizontalFace.values()) {
				int openingCells = profile.boundaryOpenings().get(face).openCellCount();
				// Faces without open cells cannot lead anywhere, so they add neither missing
				// chunks nor frontier.
				if (openingCells == 0) continue;
				ChunkPos neighbor = new ChunkPos(chunk.x() + face.chunkOffsetX(), chunk.z() + face.chunkOffsetZ());
				// A neighbour is missing only if no profile exists for it in this dimension; a
				// known chunk cut off by truncation is not listed, and the truncated flag covers
				// that case.
				if (!available.containsKey(neighbor)) {
					missing.add(neighbor);
					frontier.add(new SubterraneanFrontier(chunk, face, neighbor, openingCells));
				}
			}
		}
		// minimumY keeps its sentinel only if no selected chunk had air, which maps to empty Y
		// bounds.
		boolean hasAir = minimumY != Integer.MAX_VALUE;
		// reversed() applies only to the block count, so shapes run largest first, with ties in
		// ascending chunk x, then z.
		voidShapes.sort(Comparator.comparingInt((KnownVoidShape fragment) -> fragment.shape().blocks())
				.reversed().thenComparingInt(fragment -> fragment.chunk().x())
				.thenComparingInt(fragment -> fragment.chunk().z()));
		// Rechecked over the selected chunks only, which may differ from the source check after
		// truncation.
		boolean exactTopology = selected.stream().allMatch(chunk -> {
			SubterraneanProfile profile = available.get(chunk);
			return profile.boundaryVoidComponents().size() == profile.boundaryConnectedComponents();
		});
		// Components are rebuilt over the truncated set, so their chunk sets and openFrontier
		// reflect the limit.
		List<CrossChunkVoidComponent> exactComponents = exactTopology
				? assembleBoundaryComponents(selectedSet, available).stream()
				.filter(voidComponent -> voidComponent.chunks().contains(query.origin())).toList()
				: List.of();
		// The region is COMPLETE only when no opening leads to an unknown chunk and nothing was
		// truncated. The fractions are 0 instead of a division by zero when no blocks were
		// analysed.
		return Optional.of(new SubterraneanRegion(query.dimension(), selectedSet, revisions,
				missing.isEmpty() && !truncated ? Completeness.COMPLETE : Completeness.PARTIAL, missing, frontier,
				truncated, analyzed, air, fluid, largest, localComponents, boundaryComponents,
				surfaceComponents, entranceColumns, analyzed == 0 ? 0 : (double) air / analyzed,
				analyzed == 0 ? 0 : (double) fluid / analyzed, voidShapes,
				hasAir ? OptionalInt.of(minimumY) : OptionalInt.empty(),
				hasAir ? OptionalInt.of(maximumY) : OptionalInt.empty(),
				exactTopology, exactComponents));
	}

	private static List<CrossChunkVoidComponent> assembleBoundaryComponents(Set<ChunkPos> selected,
			Map<ChunkPos, SubterraneanProfile> profiles) {
		// Index every boundary void component by (chunk, localId) and list each chunk's keys for
		// neighbour lookup.
		Map<ComponentKey, BoundaryVoidComponent> components = new HashMap<>();
		Map<ChunkPos, List<ComponentKey>> byChunk = new HashMap<>();
		for (ChunkPos chunk : selected) {
			for (BoundaryVoidComponent component : profiles.get(chunk).boundaryVoidComponents()) {
				ComponentKey key = new ComponentKey(chunk, component.localId());
				components.put(key, component);
				byChunk.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(key);
			}
		}
		Set<ComponentKey> remaining = new HashSet<>(components.keySet());
		List<CrossChunkVoidComponent> assembled = new ArrayList<>();
		while (!remaining.isEmpty()) {
			// Each flood starts from the smallest remaining key by chunk x, z, then localId, so
			// the grouping and order of work do not depend on hash iteration.
			ComponentKey seed = remaining.stream().min(COMPONENT_ORDER).orElseThrow();
			remaining.remove(seed);
			ArrayDeque<ComponentKey> queue = new ArrayDeque<>();
			ArrayList<ComponentKey> joined = new ArrayList<>();
			queue.add(seed);
			while (!queue.isEmpty()) {
				ComponentKey current = queue.removeFirst();
				joined.add(current);
				BoundaryVoidComponent component = components.get(current);
				for (HorizontalFace face : HorizontalFace.values()) {
					if (component.openings().get(face).size() == 0) continue;
					ChunkPos neighbor = neighbor(current.chunk(), face);
					for (ComponentKey candidate : byChunk.getOrDefault(neighbor, List.of())) {
						if (!remaining.contains(candidate)) continue;
						// Two components link only if this face's cells overlap the neighbour
						// component's opposite-face cells; adjacency alone is not enough.
						if (component.openings().get(face).overlapCount(
								components.get(candidate).openings().get(face.opposite())) <= 0) continue;
						// A candidate leaves remaining when it is queued, so each key joins
						// exactly one component and is never queued twice.
						remaining.remove(candidate);
						queue.addLast(candidate);
					}
				}
			}
			Set<ChunkPos> chunks = joined.stream().map(ComponentKey::chunk)
					.collect(Collectors.toUnmodifiableSet());
			long blocks = 0;
			boolean surfaceConnected = false;
			boolean openFrontier = false;
			List<KnownVoidShape> fragments = new ArrayList<>(joined.size());
			for (ComponentKey key : joined) {
				BoundaryVoidComponent component = components.get(key);
				blocks += component.shape().blocks();
				surfaceConnected |= component.shape().touchesSurface();
				fragments.add(new KnownVoidShape(key.chunk(), component.shape(),
						VoidMorphology.classify(component.shape())));
				for (HorizontalFace face : HorizontalFace.values()) {
					// An opening that faces a chunk outside the selected set marks the joined void
					// as still leading into unexplored space.
					if (component.openings().get(face).size() > 0 && !selected.contains(neighbor(key.chunk(), face)))
						openFrontier = true;
				}
			}
			// Fragments are ordered by chunk position.
			fragments.sort(Comparator.comparingInt((KnownVoidShape fragment) -> fragment.chunk().x())
					.thenComparingInt(fragment -> fragment.chunk().z()));
			assembled.add(new CrossChunkVoidComponent(chunks, blocks, surfaceConnected, openFrontier, fragments));
		}
		// Largest total blocks first; ties are broken by the smallest x among the chunks, then the
		// smallest z, each taken on its own.
		assembled.sort(Comparator.comparingLong(CrossChunkVoidComponent::blocks).reversed()
				.thenComparingInt(component -> component.chunks().stream().mapToInt(ChunkPos::x).min().orElseThrow())
				.thenComparingInt(component -> component.chunks().stream().mapToInt(ChunkPos::z).min().orElseThrow()));
		return List.copyOf(assembled);
	}

	private static ChunkPos neighbor(ChunkPos chunk, HorizontalFace face) {
		return new ChunkPos(chunk.x() + face.chunkOffsetX(), chunk.z() + face.chunkOffsetZ());
	}

	private static final Comparator<ComponentKey> COMPONENT_ORDER = Comparator
			.comparingInt((ComponentKey key) -> key.chunk().x())
			.thenComparingInt(key -> key.chunk().z()).thenComparingInt(ComponentKey::localId);
	private record ComponentKey(ChunkPos chunk, int localId) {}

	/**
	 * Adapts the assembler's cardinal faces to subterranean faces and counts overlapping cells
	 * between the first chunk's face and the second chunk's opposite face.
	 */
	private static int overlaps(SubterraneanProfile first, SubterraneanProfile second, CardinalChunkFace face) {
		HorizontalFace subterraneanFace = switch (face) {
			case NORTH -> HorizontalFace.NORTH;
			case SOUTH -> HorizontalFace.SOUTH;
			case WEST -> HorizontalFace.WEST;
			case EAST -> HorizontalFace.EAST;
		};
		return first.boundaryOpenings().get(subterraneanFace)
				.overlapCount(second.boundaryOpenings().get(subterraneanFace.opposite()));
	}

	/**
	 * Map key combining dimension and packed chunk; record equality makes the same chunk in
	 * different dimensions distinct entries.
	 */
	private record Key(ResourceKey<Level> dimension, long packedChunk) {
		private Key { Objects.requireNonNull(dimension, "dimension"); }
	}
}
