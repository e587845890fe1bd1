/*
 * Turns structure starts found in chunks that are already loaded into published locations: one
 * location for each start plus one for each of its pieces. observe and observeAvailable read
 * starts from a chunk and from the start chunks that its structure references point at. They look
 * chunks up only through chunk holders that already exist. Each valid start becomes a StoredStart
 * and passes through observeStored, which skips a start equal to the last known copy and otherwise
 * publishes and persists it. restore republishes saved starts without persistence. publish keeps
 * the ids it sent for each start so that a republish can withdraw piece ids that no longer exist.
 */
package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationIdentitySource;
import dev.jalranor.wildtrack.api.location.LocationIds;
import dev.jalranor.wildtrack.api.location.LocationTypeId;
import dev.jalranor.wildtrack.api.location.VanillaStructureLocations;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.LocationPublisher;
import dev.jalranor.wildtrack.api.query.LocationCoverageQuery;
import dev.jalranor.wildtrack.api.query.LocationCoverageReport;
import dev.jalranor.wildtrack.api.spatial.BoxGeometry;
import dev.jalranor.wildtrack.api.spatial.FragmentedGeometry;
import dev.jalranor.wildtrack.api.spatial.GeometryKind;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.phys.AABB;

/** Observes loaded structure starts without running structure generation. */
public final class VanillaStructureProvider {
    private final LocationPublisher publisher;
    private final Consumer<StoredStart> persistence;
    /**
     * Ids last published for each start, meaning the structure id plus one id per piece; used to
     * withdraw stale piece ids and by stats.
     */
    private final Map<StartKey, Set<LocationId>> publishedByStart = new HashMap<>();
    /**
     * Last StoredStart per start key; equal observations stop early against it, and
     * observeAvailable also consults it for start chunks that are not loaded.
     */
    private final Map<StartKey, StoredStart> persistedByStart = new HashMap<>();

    public VanillaStructureProvider(LocationPublisher publisher) {
        this(publisher, ignored -> {});
    }

    public VanillaStructureProvider(LocationPublisher publisher, Consumer<StoredStart> persistence) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.persistence = Objects.requireNonNull(persistence, "persistence");
    }

    public synchronized void observe(ServerLevel level, LevelChunk chunk) {
        observeStarts(level, chunk);
        // The chunk's own starts are read first, then up to a fixed budget of 128 referenced start
        // chunks.
        observeReferences(level, chunk, 128);
    }


    /** Reads only already-loaded chunks at both structure-discovery stages. */
    public synchronized LocationCoverageReport observeAvailable(
            ServerLevel level, LocationCoverageQuery query) {
        // Used to turn each referenced structure into the identifier part of a StartKey.
        Registry<Structure> registry = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        // The callbacks supply a chunk lookup at STRUCTURE_REFERENCES, a reader for a chunk's
        // starts, the chunk's references flattened into StartKeys, and a resolver that says
        // whether a referenced start counts as observed.
        return AvailableChunkObserver.observe(query,
                packed -> cachedChunk(
                        level, packed, ChunkStatus.STRUCTURE_REFERENCES),
                chunk -> observeStarts(level, chunk),
                chunk -> () -> chunk.getAllReferences().entrySet().stream()
                        .flatMap(entry -> entry.getValue().longStream().mapToObj(packed -> new StartKey(
                                level.dimension(), registry.getKey(entry.getKey()), packed))).iterator(),
                reference -> {
                    // The referenced start chunk is looked up at STRUCTURE_STARTS, the stage at
                    // which its starts exist.
                    ChunkAccess chunk = cachedChunk(
                            level, reference.packedChunk(), ChunkStatus.STRUCTURE_STARTS);
                    // A loaded start chunk has its starts read and published before the reference
                    // is reported as observed.
                    if (chunk != null) {
                        observeStarts(level, chunk);
                        return true;
                    }
                    // An already known start counts as observed even when its chunk is not loaded.
                    return persistedByStart.containsKey(reference);
                });
    }

    private static ChunkAccess cachedChunk(
            ServerLevel level, long packed, ChunkStatus status) {
        // No holder means the chunk is not tracked by the server, and the lookup returns null
        // rather than loading it.
        ChunkHolder holder = level.getChunkSource().chunkMap
                .getUpdatingChunkIfPresent(packed);
        return holder == null ? null
                : holder.getChunkIfPresentUnchecked(status);
    }

    /** Visits the chunk's referenced start chunks within the given budget. */
    public synchronized void observeReferences(ServerLevel level, LevelChunk chunk, int budget) {
        // Each iterator() call streams the references map again, and references from all
        // structures are flattened together into packed start chunks.
        Iterable<Long> references = () -> chunk.getAllReferences().values().stream()
                .flatMap(values -> values.stream()).iterator();
        // Each start chunk the lookup returns has its starts read; the budget is passed on
        // unchanged.
        AvailableReferenceVisitor.visit(references, packed -> {
            ChunkHolder holder = level.getChunkSource().chunkMap.getUpdatingChunkIfPresent(packed);
            // Only chunks already present at STRUCTURE_STARTS are used.
            return holder == null ? null
                    : holder.getChunkIfPresentUnchecked(ChunkStatus.STRUCTURE_STARTS);
        }, available -> observeStarts(level, available), budget);
    }

    private void observeStarts(ServerLevel level, ChunkAccess chunk) {
        Registry<Structure> structures = level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        chunk.getAllStarts().forEach((structure, start) -> {
            // Invalid starts, unregistered structures and starts without pieces are skipped
            // without withdrawing anything published for them earlier.
            if (!start.isValid()) return;
            Identifier structureIdentifier = structures.getKey(structure);
            if (structureIdentifier == null) return;
            ChunkPos startChunk = start.getChunkPos();
            List<StructurePiece> pieces = start.getPieces();
            if (pieces.isEmpty()) return;
            // A piece type missing from the registry yields a null key, which StoredPiece replaces
            // with minecraft:unknown.
            List<StoredPiece> storedPieces = pieces.stream()
                    .map(piece -> new StoredPiece(
                            BuiltInRegistries.STRUCTURE_PIECE.getKey(piece.getType()),
                            piece.getBoundingBox()))
                    .toList();
            Set<Identifier> registryTags = structures.wrapAsHolder(structure).tags()
                    .map(tag -> tag.location())
                    .collect(Collectors.toUnmodifiableSet());
            // The start's center and bounds come from the start's own bounding box, not from the
            // union of the pieces.
            StoredStart stored = new StoredStart(level.dimension().identifier(), structureIdentifier,
                    startChunk, registryTags, storedPieces, Optional.of(center(start.getBoundingBox())),
                    Optional.of(toAabb(start.getBoundingBox())));
            observeStored(level.dimension(), stored);
        });
    }

    /** Publishes and persists one start unless the same start is already known. */
    synchronized void observeStored(ResourceKey<Level> dimension, StoredStart stored) {
        if (!dimension.identifier().equals(stored.dimension())) {
            throw new IllegalArgumentException("Stored structure belongs to another dimension");
        }
        StartKey key = new StartKey(dimension, stored.structure(), stored.startChunk().pack());
        // An equal start is neither published nor persisted again, so repeated observations of
        // unchanged chunks send nothing to the publisher.
        if (stored.equals(persistedByStart.get(key))) return;
        publish(dimension, stored);
        // Because of the early return above, the previous value here never equals stored, so every
        // start that reaches this line is persisted.
        if (!stored.equals(persistedByStart.put(key, stored))) persistence.accept(stored);
    }

    /** Republishes restored data without passing it back to persistence. */
    public synchronized void restore(ResourceKey<Level> dimension, StoredStart stored) {
        if (!dimension.identifier().equals(stored.dimension())) {
            throw new IllegalArgumentException("Stored structure belongs to another dimension");
        }
        // Restore publishes even when an equal start is known; recording it afterwards makes a
        // later identical observation skip both publishing and persistence.
        publish(dimension, stored);
        persistedByStart.put(
                new StartKey(dimension, stored.structure(), stored.startChunk().pack()), stored);
    }

    private void publish(ResourceKey<Level> dimension, StoredStart stored) {
        Identifier structureIdentifier = stored.structure();
        ChunkPos startChunk = stored.startChunk();
        // The key uses the dimension argument and the ids use stored.dimension; the check in each
        // caller makes them agree.
        StartKey key = new StartKey(dimension, structureIdentifier, startChunk.pack());
        List<StoredPiece> pieces = stored.pieces();
        LocationId structureId = structureId(stored.dimension(), structureIdentifier, startChunk);
        Set<LocationId> currentIds = new LinkedHashSet<>();
        currentIds.add(structureId);
        Set<Identifier> structureTags = new LinkedHashSet<>();
        structureTags.add(VanillaStructureLocations.STRUCTURE_TAG);
        structureTags.add(structureIdentifier);
        structureTags.addAll(stored.tags());
        // One fragment per piece, with each inclusive block box widened to an AABB.
        List<AABB> fragments = pieces.stream().map(StoredPiece::bounds)
                .map(VanillaStructureProvider::toAabb).toList();
        // Needs at least one piece, which the StoredStart constructor guarantees.
        BoundingBox bounds = enclosingBounds(pieces);
        // Starts restored without a center, for example through the five-argument constructor,
        // fall back to the center of the box that encloses all pieces.
        BlockPos center = stored.startCenter().orElseGet(() -> center(bounds));
        MetadataMap.Builder metadata = MetadataMap.builder()
                .put(VanillaStructureLocations.STRUCTURE_ID, structureIdentifier.toString())
                .put(VanillaStructureLocations.START_CHUNK_X, startChunk.x())
                .put(VanillaStructureLocations.START_CHUNK_Z, startChunk.z())
                .put(VanillaStructureLocations.PIECE_COUNT, pieces.size());
        // The start bounds go into the metadata only when present; otherwise the geometry receives
        // null for them.
        stored.startBounds().ifPresent(value ->
                metadata.put(VanillaStructureLocations.START_BOUNDS, value));
        // The anchor is the start chunk's minimum block corner at the lowest piece Y: start chunk
        // (3, -2) gives x 48 and z -32.
        publisher.upsert(new LocationObservation(
                structureId,
                VanillaStructureLocations.STRUCTURE,
                dimension,
                new BlockPos(startChunk.getMinBlockX(), bounds.minY(), startChunk.getMinBlockZ()),
                Optional.of(center),
                new FragmentedGeometry(GeometryKind.PIECE, fragments,
                        Completeness.COMPLETE, Confidence.certain(),
                        stored.startBounds().orElse(null)),
                structureTags,
                metadata.build()));

        // Piece ids depend on list position, so reordering the pieces reassigns their ids.
        for (int index = 0; index < pieces.size(); index++) {
            StoredPiece piece = pieces.get(index);
            LocationId pieceId = pieceId(stored.dimension(), structureIdentifier, startChunk, index);
            currentIds.add(pieceId);
            Identifier pieceType = piece.type();
            Set<Identifier> pieceTags = new LinkedHashSet<>();
            pieceTags.add(VanillaStructureLocations.PIECE_TAG);
            pieceTags.add(structureIdentifier);
            if (pieceType != null) pieceTags.add(pieceType);
            BoundingBox pieceBounds = piece.bounds();
            publisher.upsert(new LocationObservation(
                    pieceId,
                    VanillaStructureLocations.PIECE,
                    dimension,
                    new BlockPos(pieceBounds.minX(), pieceBounds.minY(), pieceBounds.minZ()),
                    Optional.of(center(pieceBounds)),
                    new BoxGeometry(toAabb(pieceBounds), Completeness.COMPLETE, Confidence.certain()),
                    pieceTags,
                    MetadataMap.builder()
                            .put(VanillaStructureLocations.STRUCTURE_ID, structureIdentifier.toString())
                            .put(VanillaStructureLocations.PIECE_TYPE,
                                    pieceType == null ? "minecraft:unknown" : pieceType.toString())
                            .put(VanillaStructureLocations.START_CHUNK_X, startChunk.x())
                            .put(VanillaStructureLocations.START_CHUNK_Z, startChunk.z())
                            .put(VanillaStructureLocations.PIECE_INDEX, index)
                            .build()));
        }

        // The previous snapshot is replaced, and ids it held that are no longer current are
        // withdrawn. A start republished with 3 pieces after having 5 loses piece ids 3 and 4.
        Set<LocationId> previous = publishedByStart.put(key, Set.copyOf(currentIds));
        if (previous != null) {
            previous.stream().filter(id -> !currentIds.contains(id)).forEach(publisher::remove);
        }
    }

    private static BoundingBox enclosingBounds(List<StoredPiece> pieces) {
        // getFirst throws on an empty list; every StoredStart holds at least one piece.
        BoundingBox first = pieces.getFirst().bounds();
        int minX = first.minX();
        int minY = first.minY();
        int minZ = first.minZ();
        int maxX = first.maxX();
        int maxY = first.maxY();
        int maxZ = first.maxZ();
        // Folds in the remaining pieces one by one, taking the smallest minimum and the largest
        // maximum on each axis.
        for (int index = 1; index < pieces.size(); index++) {
            BoundingBox box = pieces.get(index).bounds();
            minX = Math.min(minX, box.minX());
            minY = Math.min(minY, box.minY());
            minZ = Math.min(minZ, box.minZ());
            maxX = Math.max(maxX, box.maxX());
            maxY = Math.max(maxY, box.maxY());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public synchronized void reset() {
        // Withdraws everything published; persisted starts are dropped from memory without telling
        // the persistence consumer.
        publishedByStart.values().forEach(ids -> ids.forEach(publisher::remove));
        publishedByStart.clear();
        persistedByStart.clear();
    }

    public synchronized Stats stats() {
        int locations = publishedByStart.values().stream().mapToInt(Set::size).sum();
        // Each start contributes exactly one structure id, so pieces are the total minus the start
        // count. Two starts with 3 and 4 pieces hold 9 ids, giving starts 2 and pieces 7.
        return new Stats(publishedByStart.size(), Math.max(0, locations - publishedByStart.size()));
    }

    static LocationId structureId(Identifier dimension, Identifier structure, ChunkPos startChunk) {
        // Index -1 marks the structure itself and adds no piece suffix.
        return derive(VanillaStructureLocations.STRUCTURE, dimension, structure, startChunk, -1);
    }

    static LocationId pieceId(
            Identifier dimension, Identifier structure, ChunkPos startChunk, int pieceIndex) {
        // A negative index would produce the structure's own source string, so it is rejected.
        if (pieceIndex < 0) throw new IllegalArgumentException("Structure piece index cannot be negative");
        return derive(VanillaStructureLocations.PIECE, dimension, structure, startChunk, pieceIndex);
    }

    private static LocationId derive(LocationTypeId type, Identifier dimension, Identifier structure,
            ChunkPos startChunk, int pieceIndex) {
        // Structure s at start chunk (3, -2) gives source "s/3/-2", and its piece 1 gives
        // "s/3/-2/piece/1"; the location type is part of the identity as well.
        String source = structure + "/" + startChunk.x() + "/" + startChunk.z();
        if (pieceIndex >= 0) source += "/piece/" + pieceIndex;
        return LocationIds.derive(new LocationIdentitySource(
                VanillaStructureLocations.PROVIDER, type, dimension, source));
    }

    static AABB toAabb(BoundingBox box) {
        // BoundingBox maxima are inclusive block coordinates, hence the +1: a box with minX 0 and
        // maxX 0 becomes 0 to 1.
        return new AABB(box.minX(), box.minY(), box.minZ(),
                box.maxX() + 1d, box.maxY() + 1d, box.maxZ() + 1d);
    }

    /**
     * Integer division truncates toward zero: minX 0 and maxX 5 give 2, while minX -5 and maxX 0
     * give -3.
     */
    private static BlockPos center(BoundingBox box) {
        return new BlockPos(
                box.minX() + (box.maxX() - box.minX()) / 2,
                box.minY() + (box.maxY() - box.minY()) / 2,
                box.minZ() + (box.maxZ() - box.minZ()) / 2);
    }

    private record StartKey(ResourceKey<Level> dimension, Identifier structure, long packedChunk) {}

    public record Stats(int starts, int pieces) {}

    /** One structure piece with its own copy of the piece bounds. */
    public record StoredPiece(Identifier type, BoundingBox bounds) {
        public StoredPiece {
            // A null type is stored as minecraft:unknown, so a stored piece never has a null type.
            if (type == null) type = Identifier.fromNamespaceAndPath("minecraft", "unknown");
            Objects.requireNonNull(bounds, "bounds");
            bounds = new BoundingBox(
                    bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ());
        }
    }

    /** Server-restart input for one complete structure start. */
    public record StoredStart(
            Identifier dimension,
            Identifier structure,
            ChunkPos startChunk,
            Set<Identifier> tags,
            List<StoredPiece> pieces,
            Optional<BlockPos> startCenter,
            Optional<AABB> startBounds) {

        public StoredStart(
                Identifier dimension, Identifier structure, ChunkPos startChunk,
                Set<Identifier> tags, List<StoredPiece> pieces) {
            this(dimension, structure, startChunk, tags, pieces,
                    Optional.empty(), Optional.empty());
        }

        public StoredStart(
                Identifier dimension, Identifier structure, ChunkPos startChunk,
                Set<Identifier> tags, List<StoredPiece> pieces,
                Optional<BlockPos> startCenter) {
            this(dimension, structure, startChunk, tags, pieces, startCenter, Optional.empty());
        }

        public StoredStart {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(structure, "structure");
            Objects.requireNonNull(startChunk, "startChunk");
            // Tags and pieces become immutable copies; null collections or null elements throw.
            tags = Set.copyOf(tags);
            pieces = List.copyOf(pieces);
            // Both optionals must be non-null even when empty, and a present center is made
            // immutable.
            startCenter = Objects.requireNonNull(startCenter, "startCenter").map(BlockPos::immutable);
            startBounds = Objects.requireNonNull(startBounds, "startBounds");
            startBounds.ifPresent(box -> {
                // Present bounds must be finite and have a positive extent on every axis.
                if (!Double.isFinite(box.minX) || !Double.isFinite(box.minY)
                        || !Double.isFinite(box.minZ) || !Double.isFinite(box.maxX)
                        || !Double.isFinite(box.maxY) || !Double.isFinite(box.maxZ)
                        || box.maxX <= box.minX || box.maxY <= box.minY || box.maxZ <= box.minZ) {
                    throw new IllegalArgumentException("Invalid structure start bounds");
                }
            });
            // The lower limit keeps enclosingBounds from running on an empty list, and the upper
            // limit caps the number of piece locations a single start can publish.
            if (pieces.isEmpty() || pieces.size() > 16_384) {
                throw new IllegalArgumentException("Stored structure must contain 1..16384 pieces");
            }
        }
    }
}
