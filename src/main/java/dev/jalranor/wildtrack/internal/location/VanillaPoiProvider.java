/*
 * Mirrors the point-of-interest records that a server level holds for one chunk into the location
 * publisher. It also keeps, per chunk, the ids it last published, so that a later pass over the
 * same chunk can withdraw points that have gone. observe reads every POI in the chunk, builds a
 * StoredPoi for each and routes it through observeStored, which publishes it and hands it to the
 * persistence consumer when it differs from the last known value. restore feeds saved points back
 * in without calling persistence. Removing a point reports the deletion only for ids still in the
 * known map. All public mutators synchronize on the provider.
 */
package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.knowledge.Confidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationIdentitySource;
import dev.jalranor.wildtrack.api.location.LocationIds;
import dev.jalranor.wildtrack.api.location.VanillaPoiLocations;
import dev.jalranor.wildtrack.api.metadata.MetadataMap;
import dev.jalranor.wildtrack.api.provider.LocationObservation;
import dev.jalranor.wildtrack.api.provider.LocationPublisher;
import dev.jalranor.wildtrack.api.spatial.BoxGeometry;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class VanillaPoiProvider {
    private final LocationPublisher publisher;
    private final Consumer<StoredPoi> persistence;
    private final Consumer<LocationId> deletionPersistence;
    /**
     * Last set of ids seen per dimension and packed chunk, stored as immutable copies; it is the
     * baseline that each new observe of that chunk is compared against, and stats counts it.
     */
    private final Map<ChunkKey, Set<LocationId>> publishedByChunk = new HashMap<>();
    /**
     * Last StoredPoi per id; its equals result decides whether persistence runs, and whether an id
     * is present here decides whether a deletion is persisted.
     */
    private final Map<LocationId, StoredPoi> known = new HashMap<>();

    public VanillaPoiProvider(LocationPublisher publisher) {
        // With these no-op consumers nothing is saved or deleted outside memory.
        this(publisher, ignored -> {}, ignored -> {});
    }

    public VanillaPoiProvider(
            LocationPublisher publisher,
            Consumer<StoredPoi> persistence,
            Consumer<LocationId> deletionPersistence) {
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.persistence = Objects.requireNonNull(persistence, "persistence");
        this.deletionPersistence = Objects.requireNonNull(deletionPersistence, "deletionPersistence");
    }

    public synchronized void observe(ServerLevel level, ChunkPos chunk) {
        Set<LocationId> current = new LinkedHashSet<>();
        // The always-true predicate and Occupancy.ANY take every POI in the chunk, whether or not
        // its tickets are taken.
        level.getPoiManager().getInChunk(ignored -> true, chunk, PoiManager.Occupancy.ANY).forEach(record -> {
            Optional<ResourceKey<PoiType>> typeKey = record.getPoiType().unwrapKey();
            // A type with no registry key is skipped and left out of current, so a point
            // previously published at that id is withdrawn below.
            if (typeKey.isEmpty()) return;
            Identifier type = typeKey.orElseThrow().identifier();
            BlockPos position = record.getPos();
            // The id includes the type, so a block that changes POI type gets a new id and the old
            // one is removed.
            LocationId id = poiId(level.dimension().identifier(), type, position);
            current.add(id);
            Set<Identifier> tags = new LinkedHashSet<>();
            tags.add(VanillaPoiLocations.POI_TAG);
            tags.add(type);
            // The type's registry tags follow the two base tags; the LinkedHashSet drops
            // duplicates and keeps insertion order.
            record.getPoiType().tags().map(tag -> tag.location()).forEach(tags::add);
            observeStored(level.dimension(), new StoredPoi(
                    level.dimension().identifier(),
                    type,
                    position.immutable(),
                    tags,
                    record.getFreeTickets()));
        });
        ChunkKey key = new ChunkKey(level.dimension(), chunk.pack());
        // put returns the previous snapshot. An empty chunk stores an empty set, so every point
        // published there before is withdrawn.
        Set<LocationId> previous = publishedByChunk.put(key, Set.copyOf(current));
        if (previous != null) {
            // A chunk seen for the first time has no snapshot and removes nothing.
            for (LocationId id : previous) if (!current.contains(id)) remove(id);
        }
    }

    synchronized void observeStored(ResourceKey<Level> dimension, StoredPoi stored) {
        if (!dimension.identifier().equals(stored.dimension())) {
            throw new IllegalArgumentException("Stored POI belongs to another dimension");
        }
        LocationId id = poiId(stored.dimension(), stored.type(), stored.position());
        publish(dimension, id, stored);
        // Publishing happens on every call, but persistence runs only when the previous value is
        // absent or differs, so a first sighting is always saved.
        if (!stored.equals(known.put(id, stored))) persistence.accept(stored);
    }

    /** Publishes persisted data without passing it back to persistence. */
    public synchronized void restore(ResourceKey<Level> dimension, StoredPoi stored) {
        if (!dimension.identifier().equals(stored.dimension())) {
            throw new IllegalArgumentException("Stored POI belongs to another dimension");
        }
        LocationId id = poiId(stored.dimension(), stored.type(), stored.position());
        publish(dimension, id, stored);
        known.put(id, stored);
        // Block coordinates shifted right by 4 give the chunk: x 17 gives chunk 1, and x -1 gives
        // chunk -1 because the shift floors negatives.
        ChunkKey chunk = new ChunkKey(dimension, new ChunkPos(
                stored.position().getX() >> 4, stored.position().getZ() >> 4).pack());
        // Merges into the chunk's existing set so restoring several points in one chunk
        // accumulates them; the next observe of that chunk then diffs against all of them.
        LinkedHashSet<LocationId> ids = new LinkedHashSet<>(publishedByChunk.getOrDefault(chunk, Set.of()));
        ids.add(id);
        publishedByChunk.put(chunk, Set.copyOf(ids));
    }

    private void publish(ResourceKey<Level> dimension, LocationId id, StoredPoi stored) {
        // The base tags are added again so that restored data still carries them.
        Set<Identifier> tags = new LinkedHashSet<>(stored.tags());
        tags.add(VanillaPoiLocations.POI_TAG);
        tags.add(stored.type());
        publisher.upsert(new LocationObservation(
                id,
                VanillaPoiLocations.POI,
                dimension,
                stored.position(),
                Optional.of(stored.position()),
                new BoxGeometry(blockBounds(stored.position()), Completeness.COMPLETE, Confidence.certain()),
                tags,
                MetadataMap.builder()
                        .put(VanillaPoiLocations.POI_TYPE, stored.type().toString())
                        .put(VanillaPoiLocations.FREE_TICKETS, stored.freeTickets())
                        .build()));
    }

    private void remove(LocationId id) {
        publisher.remove(id);
        // The publisher is always told to remove the id, but deletion is persisted only for ids
        // that were known.
        if (known.remove(id) != null) deletionPersistence.accept(id);
    }

    public synchronized void reset() {
        // Only ids tracked per chunk are withdrawn; known is cleared without any deletion being
        // persisted.
        publishedByChunk.values().forEach(ids -> ids.forEach(publisher::remove));
        publishedByChunk.clear();
        known.clear();
    }

    public synchronized Stats stats() {
        // observedChunks also counts chunks whose last snapshot was empty.
        return new Stats(publishedByChunk.size(), publishedByChunk.values().stream().mapToInt(Set::size).sum());
    }

    public static LocationId poiId(Identifier dimension, Identifier type, BlockPos position) {
        // For a type t at (10, 64, -3) the source is t followed by "/10/64/-3", scoped by
        // provider, location type and dimension.
        return LocationIds.derive(new LocationIdentitySource(
                VanillaPoiLocations.PROVIDER,
                VanillaPoiLocations.POI,
                dimension,
                type + "/" + position.getX() + "/" + position.getY() + "/" + position.getZ()));
    }

    static AABB blockBounds(BlockPos position) {
        // A unit box: block (2, 3, 4) spans (2, 3, 4) to (3, 4, 5).
        return new AABB(position.getX(), position.getY(), position.getZ(),
                position.getX() + 1d, position.getY() + 1d, position.getZ() + 1d);
    }

    private record ChunkKey(ResourceKey<Level> dimension, long packedChunk) {}

    public record Stats(int observedChunks, int points) {}

    public record StoredPoi(
            Identifier dimension,
            Identifier type,
            BlockPos position,
            Set<Identifier> tags,
            int freeTickets) {
        public StoredPoi {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(type, "type");
            position = Objects.requireNonNull(position, "position").immutable();
            // Copying gives the record an immutable tag set; Set.copyOf throws on a null set or on
            // null elements.
            tags = Set.copyOf(tags);
            if (freeTickets < 0) throw new IllegalArgumentException("Free POI tickets cannot be negative");
        }
    }
}
