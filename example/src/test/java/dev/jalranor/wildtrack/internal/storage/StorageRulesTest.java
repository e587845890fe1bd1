/*
 * Tests the storage layer directly against a temporary folder, without a server. It covers POI and
 * discovery record files, with replay of upserts and deletes, a truncated tail and an entry whose
 * checksum fails. It also covers the bounded subterranean profile write buffer, validation of a
 * stored profile against chunk and content fingerprint, and the persistence services for
 * environment cells and location aliases across a restart. Reopening a store or service on the
 * same folder re-reads what an earlier instance wrote, which is how each test checks durability.
 */
package dev.jalranor.wildtrack.internal.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.jalranor.wildtrack.api.classification.EnvironmentBoundaryEvidence;
import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.knowledge.Completeness;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;
import dev.jalranor.wildtrack.api.subterranean.BoundaryOpeningMask;
import dev.jalranor.wildtrack.api.subterranean.ContentFingerprint;
import dev.jalranor.wildtrack.api.subterranean.EntranceColumnMask;
import dev.jalranor.wildtrack.api.subterranean.HorizontalFace;
import dev.jalranor.wildtrack.api.subterranean.SubterraneanProfile;
import dev.jalranor.wildtrack.internal.classification.DefaultEnvironmentRegionTracker.CellObservation;
import dev.jalranor.wildtrack.internal.discovery.DefaultDiscoveryService.DurableRecord;
import dev.jalranor.wildtrack.internal.location.VanillaPoiProvider.StoredPoi;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stores' rules: replay, torn tails, damaged entries, bounded queues, and what a stored profile may stand for. */
class StorageRulesTest {
    /**
     * Serves both as a discovery subject's player and as the last field of each stored discovery
     * record.
     */
    private static final UUID PLAYER = UUID.fromString("00000000-0000-0000-0000-000000000001");
    /**
     * The content fingerprint of the profiles used here. Validating against the same value gives
     * MATCH.
     */
    private static final ContentFingerprint CONTENT = new ContentFingerprint(1L, 2L);

    /**
     * JUnit provides a fresh directory for each test, so the stores never see one another's files.
     */
    @TempDir
    Path root;

    @Test
    void aTornTailIsIgnoredAndRepairedByTheNextAppend() throws IOException {
        var store = new PoiRecordFileStore(root);
        store.upsert(poi(1));
        store.upsert(poi(2));
        var file = root.resolve("pois.wtp");
        try (var channel = new RandomAccessFile(file.toFile(), "rw")) {
            // Cutting the last 5 bytes leaves poi(2)'s entry incomplete.
            channel.setLength(channel.length() - 5);
        }
        var reopened = new PoiRecordFileStore(root);
        // A fresh store reads up to the torn entry and ignores the rest.
        assertEquals(List.of(poi(1)), reopened.loadAll());
        reopened.upsert(poi(3));
        // After the next append, a reload sees poi(3) but not the torn poi(2), so the partial
        // bytes no longer block what follows.
        assertEquals(List.of(poi(1), poi(3)), new PoiRecordFileStore(root).loadAll());
        // A file that is not a store at all is refused.
        Files.write(file, new byte[] {1, 2, 3, 4, 5, 6, 7});
        assertThrows(IOException.class, () -> new PoiRecordFileStore(root).loadAll());
    }

    @Test
    void discoveriesReplayUpsertsAndDeletesAndSkipADamagedEntry() throws IOException {
        var store = new DiscoveryRecordFileStore(root);
        var shared = record(DiscoverySubject.sharedWorld(), "a");
        var mine = record(DiscoverySubject.player(PLAYER), "a");
        var other = record(DiscoverySubject.player(PLAYER), "b");
        store.upsert(shared);
        store.upsert(mine);
        store.upsert(other);
        // Only the entry with player subject and location "a" is removed; the shared record for
        // "a" stays.
        store.delete(mine.subject(), mine.dimension(), mine.location());
        assertEquals(List.of(shared, other), new DiscoveryRecordFileStore(root).loadAll());
        // Damage the last byte of the first entry's payload: its checksum fails and it is skipped.
        var file = root.resolve("discoveries.wtd");
        var bytes = Files.readAllBytes(file);
        // The first entry starts at byte 6, its payload length is the int 4 bytes into that entry,
        // and 12 entry bytes come before the payload. A length of 40, for example, gives firstEnd
        // = 58, one past the payload's last byte.
        int firstEnd = 6 + 12 + java.nio.ByteBuffer.wrap(bytes, 6 + 4, 4).getInt();
        bytes[firstEnd - 1] ^= 0x55;
        Files.write(file, bytes);
        // Only the shared record is lost: later entries still replay, and the delete still removes
        // the player's "a" record.
        assertEquals(List.of(other), new DiscoveryRecordFileStore(root).loadAll());
    }

    @Test
    void theWriteBufferReplacesDropsAndKeepsFailedWrites() {
        // Holds at most 2 pending profiles.
        var buffer = new SubterraneanProfileWriteBuffer(2);
        buffer.enqueue(profile(new ChunkPos(0, 0), 1, CONTENT));
        // A second profile for the same chunk replaces the first instead of queuing, so one
        // remains.
        buffer.enqueue(profile(new ChunkPos(0, 0), 2, CONTENT));
        assertEquals(1, buffer.stats().remaining());
        buffer.enqueue(profile(new ChunkPos(1, 0), 1, CONTENT));
        // The third distinct chunk goes over the bound. The oldest, (0, 0), is dropped and
        // counted, which is why the next flush writes (1, 0) first.
        buffer.enqueue(profile(new ChunkPos(2, 0), 1, CONTENT));
        assertEquals(2, buffer.stats().remaining());
        assertEquals(1, buffer.stats().dropped());
        var written = new ArrayList<ChunkPos>();
        // A writer that throws counts one failure and leaves both profiles queued.
        buffer.flush(profile -> {
            throw new IOException("disk full");
        }, 2);
        assertEquals(1, buffer.stats().failures());
        assertEquals(2, buffer.stats().remaining());
        // A limit of 1 writes only the oldest pending profile.
        buffer.flush(profile -> written.add(profile.chunkPosition()), 1);
        assertEquals(List.of(new ChunkPos(1, 0)), written);
        assertEquals(1, buffer.stats().remaining());
        assertEquals(1, buffer.stats().totalWritten());
    }

    @Test
    void aStoredProfileStandsOnlyForTheSameChunkAndKnownContent() throws IOException {
        var chunk = new ChunkPos(3, -1);
        var store = new SubterraneanRegionFileStore(root);
        store.append(profile(chunk, 1, CONTENT));
        // Two revisions for the same chunk are appended, and loadLatest returns the later one,
        // revision 2.
        store.append(profile(chunk, 2, CONTENT));
        store.append(profile(new ChunkPos(4, -1), 5, CONTENT));
        var latest = store.loadLatest(Level.OVERWORLD, chunk).orElseThrow();
        assertEquals(2, latest.revision());
        // A chunk with nothing stored gives an empty result rather than an error.
        assertTrue(store.loadLatest(Level.OVERWORLD, new ChunkPos(40, -1)).isEmpty());
        assertEquals(PersistedProfileValidator.Validation.MATCH, PersistedProfileValidator.validate(latest, Level.OVERWORLD, chunk, CONTENT));
        // Any of a different chunk, a different fingerprint, or an UNKNOWN fingerprint on both
        // sides fails to match.
        for (var mismatch : List.of(
                PersistedProfileValidator.validate(latest, Level.OVERWORLD, new ChunkPos(4, -1), CONTENT),
                PersistedProfileValidator.validate(latest, Level.OVERWORLD, chunk, new ContentFingerprint(1L, 3L)),
                PersistedProfileValidator.validate(profile(chunk, 1, ContentFingerprint.UNKNOWN), Level.OVERWORLD, chunk,
                        ContentFingerprint.UNKNOWN))) {
            assertTrue(mismatch != PersistedProfileValidator.Validation.MATCH);
        }
        // The service counts a mismatch as a rejection and hands back the caller's revision on a match.
        var service = new SubterraneanPersistenceService(4, 1);
        service.start(root);
        // On a match the restored profile carries the caller's revision 7, not the stored revision
        // 2.
        assertEquals(7, service.restore(Level.OVERWORLD, chunk, 7, CONTENT).orElseThrow().revision());
        assertTrue(service.restore(Level.OVERWORLD, chunk, 7, new ContentFingerprint(9L, 9L)).isEmpty());
        assertEquals(1, service.status().loadRejections());
    }

    @Test
    void environmentCellsAndAliasesSurviveARestart() {
        // Shifting by the face ordinal gives each face its own mask, so a mix-up between faces
        // would change the restored value.
        var masks = new EnumMap<CardinalChunkFace, Integer>(CardinalChunkFace.class);
        for (var face : CardinalChunkFace.values()) {
            masks.put(face, 0x00F0 << face.ordinal());
        }
        var forest = Identifier.fromNamespaceAndPath("wildtrack", "forest");
        var cell = new CellObservation(Level.OVERWORLD, new ChunkPos(-2, 5), 3, 60, 71, Map.of(forest, 0.75),
                Map.of(forest, new EnvironmentBoundaryEvidence(masks, 3)));
        var first = id("first");
        var second = id("second");
        var service = new EnvironmentPersistenceService(8, 8);
        assertTrue(service.restore(Level.OVERWORLD, cell.chunk()).isEmpty());
        // Starting on an empty folder restores no aliases.
        assertEquals(Map.of(), service.start(root));
        service.enqueue(cell);
        service.enqueueAlias(first, second);
        // A second alias from the same source replaces the first, so after a restart only first ->
        // third is left.
        service.enqueueAlias(first, id("third"));
        // Stopping flushes every pending write.
        assertEquals(0, service.stop().pendingWrites());
        var restarted = new EnvironmentPersistenceService(8, 8);
        assertEquals(Map.of(first, id("third")), restarted.start(root));
        // A stored revision means nothing in another process, so the chunk's first capture replaces the cell.
        assertEquals(new CellObservation(Level.OVERWORLD, cell.chunk(), 0, 60, 71, cell.confidences(), cell.boundaries()),
                restarted.restore(Level.OVERWORLD, cell.chunk()).orElseThrow());
        // Past the bound the oldest pending alias is dropped and counted.
        var aliases = new LocationAliasPersistenceService(1, 1);
        aliases.start(root.resolve("biome_regions"));
        aliases.enqueue(first, second);
        aliases.enqueue(second, id("third"));
        // With a bound of 1, the second enqueue pushes out first -> second.
        assertEquals(1, aliases.stop().dropped());
        // Only the surviving alias reaches disk, so a new service sees just second -> third.
        assertEquals(Map.of(second, id("third")), new LocationAliasPersistenceService(1, 1).start(root.resolve("biome_regions")));
    }

    private static StoredPoi poi(int x) {
        // The x value sets the position, so each x gives a distinct record.
        return new StoredPoi(Identifier.withDefaultNamespace("overworld"), Identifier.withDefaultNamespace("meeting"),
                new BlockPos(x, 64, -x), Set.of(Identifier.withDefaultNamespace("village")), 32);
    }

    private static DurableRecord record(DiscoverySubject subject, String location) {
        return new DurableRecord(subject, Level.OVERWORLD, id(location), Identifier.fromNamespaceAndPath("test", "policy"), PLAYER);
    }

    private static LocationId id(String path) {
        return new LocationId(Identifier.fromNamespaceAndPath("test", path));
    }

    private static SubterraneanProfile profile(ChunkPos chunk, long revision, ContentFingerprint content) {
        // Every face gets an empty opening mask over 0..16, and most counts are zero; only the
        // chunk, revision and fingerprint vary between the profiles used here.
        var openings = new EnumMap<HorizontalFace, BoundaryOpeningMask>(HorizontalFace.class);
        for (var face : HorizontalFace.values()) {
            openings.put(face, BoundaryOpeningMask.empty(0, 16));
        }
        return new SubterraneanProfile(Level.OVERWORLD, chunk, revision, content, Completeness.COMPLETE, 100, 0, 0, 0, 0,
                0, 0, 0, 0, EntranceColumnMask.empty(), openings, OptionalInt.empty(), OptionalInt.empty(), 0.0, 0.0);
    }
}
