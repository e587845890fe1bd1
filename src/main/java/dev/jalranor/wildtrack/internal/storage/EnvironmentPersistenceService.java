/*
 * Keeps the newest observation of each environment cell in memory and saves cells to cells.wte
 * through a queue of pending writes. A LocationAliasPersistenceService does the same for aliases.
 * start must come first: it loads the log into the cell map and starts the alias service. Until
 * then, enqueue and restore do nothing. flushTick writes a limited number of cells and then
 * flushes aliases. stop writes what remains and clears all state. On load, the last saved snapshot
 * of a chunk wins.
 */
package dev.jalranor.wildtrack.internal.storage;

import dev.jalranor.wildtrack.api.classification.EnvironmentBoundaryEvidence;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.spatial.CardinalChunkFace;
import dev.jalranor.wildtrack.internal.classification.DefaultEnvironmentRegionTracker.CellObservation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Saves environment-region cells and the aliases of merged regions. Cells go through a bounded
 * queue drained a bounded number of writes per tick; the saved cells are read once on start and
 * kept by chunk, so a restore on chunk load reads no file. It is inactive until start and again
 * after stop.
 */
public final class EnvironmentPersistenceService {
    private static final int FILE_MAGIC = 0x5754_4546; // WTEF
    private static final int ENTRY_MAGIC = 0x5754_4531; // WTE1
    private static final int MAXIMUM_PAYLOAD_BYTES = 64 * 1024;

    private final int maximumPending;
    private final int maximumWritesPerTick;
    private final LocationAliasPersistenceService aliases;
    /**
     * Insertion order doubles as age. The oldest entry is flushed first and dropped first.
     */
    private final LinkedHashMap<Key, CellObservation> pending = new LinkedHashMap<>();
    /**
     * Holds the latest cell per chunk, from both the load and enqueue. maximumPending does not
     * limit it, and only start and stop clear it.
     */
    private final Map<Key, CellObservation> cells = new HashMap<>();
    /**
     * Null while inactive, which makes enqueue, restore and flush do nothing.
     */
    private AppendLog store;
    private long written;
    private long dropped;
    private long writeFailures;
    private long loadFailures;

    public EnvironmentPersistenceService(int maximumPending, int maximumWritesPerTick) {
        if (maximumPending < 1 || maximumWritesPerTick < 1) {
            throw new IllegalArgumentException("Limits must be positive");
        }
        this.maximumPending = maximumPending;
        this.maximumWritesPerTick = maximumWritesPerTick;
        // The alias service gets the same queue limit and per-tick limit as the cell queue.
        this.aliases = new LocationAliasPersistenceService(maximumPending, maximumWritesPerTick);
    }

    /**
     * Loads the saved cells and returns the saved aliases. A cell load failure is counted and
     * leaves no cells, but the store stays active for writes.
     */
    public synchronized Map<LocationId, LocationId> start(Path root) {
        if (store != null) {
            throw new IllegalStateException("Environment persistence is already active");
        }
        // The cell log and the alias log share this one directory.
        Path directory = root.toAbsolutePath().normalize();
        store = new AppendLog(directory.resolve("cells.wte"), FILE_MAGIC, ENTRY_MAGIC, MAXIMUM_PAYLOAD_BYTES);
        pending.clear();
        cells.clear();
        written = dropped = writeFailures = loadFailures = 0L;
        try {
            for (byte[] payload : store.readAll()) {
                CellObservation cell = decode(payload);
                // A later entry for the same chunk replaces an earlier one here.
                cells.put(new Key(cell.dimension(), cell.chunk()), cell);
            }
        } catch (IOException | RuntimeException exception) {
            // Clearing drops the cells already read, so a failed load leaves none rather than a
            // partial set. RuntimeException covers parse errors from decode.
            cells.clear();
            loadFailures++;
        }
        return aliases.start(directory);
    }

    public synchronized void enqueue(CellObservation observation) {
        if (store == null) {
            return;
        }
        var key = new Key(observation.dimension(), observation.chunk());
        // restore sees the new cell at once, before it has been written.
        cells.put(key, observation);
        // Removing first moves a re-enqueued chunk to the newest position, where a plain put would
        // keep its old place. Example with maximumPending 2: enqueuing A, B, then C drops A and
        // counts one drop. A stays in cells, so this process can still restore it.
        pending.remove(key);
        pending.put(key, observation);
        while (pending.size() > maximumPending) {
            pending.remove(pending.keySet().iterator().next());
            dropped++;
        }
    }

    /**
     * Not synchronized here, because the alias service synchronizes its own state.
     */
    public void enqueueAlias(LocationId alias, LocationId canonical) {
        aliases.enqueue(alias, canonical);
    }

    /**
     * A stored revision means nothing in another process, so the cell comes back at revision 0 and
     * the chunk's first capture replaces it.
     */
    public synchronized Optional<CellObservation> restore(ResourceKey<Level> dimension, ChunkPos chunk) {
        // The stored bounds, confidences and boundaries are kept unchanged.
        return store == null ? Optional.empty() : Optional.ofNullable(cells.get(new Key(dimension, chunk)))
                .map(cell -> new CellObservation(cell.dimension(), cell.chunk(), 0L, cell.minimumY(), cell.maximumY(),
                        cell.confidences(), cell.boundaries()));
    }

    public synchronized Status flushTick() {
        flush(maximumWritesPerTick);
        aliases.flushTick();
        return status();
    }

    public synchronized Status stop() {
        // Passing the pending size lets the final flush write every queued cell in one call. A
        // write failure still stops it early, and the clear below then discards the cells left.
        flush(Math.max(1, pending.size()));
        // This status is taken while store is still set, so it reports active, along with whatever
        // is still pending after the final flush.
        var status = status(aliases.stop());
        store = null;
        pending.clear();
        cells.clear();
        return status;
    }

    public synchronized Status status() {
        return status(aliases.status());
    }

    private Status status(LocationAliasPersistenceService.Status aliasStatus) {
        return new Status(store != null, pending.size(), aliasStatus.pendingWrites(), written, dropped,
                writeFailures, loadFailures, aliasStatus.failures(), aliasStatus.dropped());
    }

    private void flush(int maximum) {
        if (store == null) {
            return;
        }
        // Writes from the oldest entry. The loop ends at the limit or when the queue is empty.
        for (var index = 0; index < maximum && !pending.isEmpty(); index++) {
            var entry = pending.entrySet().iterator().next();
            // The entry leaves the queue before the write, so a failure has to put it back.
            pending.remove(entry.getKey());
            try {
                store.append(encode(entry.getValue()));
                written++;
            } catch (IOException exception) {
                writeFailures++;
                // The entry goes back at the newest end of the order. The first failure ends this
                // flush and leaves later entries for the next call.
                pending.putIfAbsent(entry.getKey(), entry.getValue());
                return;
            }
        }
    }

    private static byte[] encode(CellObservation cell) throws IOException {
        var bytes = new ByteArrayOutputStream(256);
        try (var output = new DataOutputStream(bytes)) {
            // Layout: dimension, chunk x and z, revision, and the Y bounds. Then a count and pairs
            // of confidence id and value. Then a count and, per boundary type, its id, one overlap
            // byte and one 16-bit mask per face.
            output.writeUTF(cell.dimension().identifier().toString());
            output.writeInt(cell.chunk().x());
            output.writeInt(cell.chunk().z());
            output.writeLong(cell.revision());
            output.writeInt(cell.minimumY());
            output.writeInt(cell.maximumY());
            output.writeInt(cell.confidences().size());
            for (var confidence : cell.confidences().entrySet()) {
                output.writeUTF(confidence.getKey().toString());
                output.writeDouble(confidence.getValue());
            }
            output.writeInt(cell.boundaries().size());
            for (var boundary : cell.boundaries().entrySet()) {
                output.writeUTF(boundary.getKey().toString());
                // writeByte keeps only the low 8 bits and decode reads them unsigned, so overlaps
                // from 0 to 255 round-trip.
                output.writeByte(boundary.getValue().minimumOverlap());
                // Faces are written in enum declaration order, and decode reads them in the same
                // order.
                for (CardinalChunkFace face : CardinalChunkFace.values()) {
                    // Likewise, only the low 16 bits of each mask are kept, and they are read back
                    // as 0 to 65535.
                    output.writeShort(boundary.getValue().mask(face));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static CellObservation decode(byte[] payload) throws IOException {
        try (var input = new DataInputStream(new ByteArrayInputStream(payload))) {
            var dimension = ResourceKey.create(Registries.DIMENSION, Identifier.parse(input.readUTF()));
            var chunk = new ChunkPos(input.readInt(), input.readInt());
            var revision = input.readLong();
            var minimumY = input.readInt();
            var maximumY = input.readInt();
            var confidences = new LinkedHashMap<Identifier, Double>();
            // The counts come from the payload. A truncated payload throws EOFException from these
            // reads.
            for (int count = input.readInt(), index = 0; index < count; index++) {
                confidences.put(Identifier.parse(input.readUTF()), input.readDouble());
            }
            var boundaries = new LinkedHashMap<Identifier, EnvironmentBoundaryEvidence>();
            for (int count = input.readInt(), index = 0; index < count; index++) {
                var type = Identifier.parse(input.readUTF());
                int minimumOverlap = input.readUnsignedByte();
                var masks = new EnumMap<CardinalChunkFace, Integer>(CardinalChunkFace.class);
                for (CardinalChunkFace face : CardinalChunkFace.values()) {
                    masks.put(face, input.readUnsignedShort());
                }
                boundaries.put(type, new EnvironmentBoundaryEvidence(masks, minimumOverlap));
            }
            // Extra bytes after the last boundary reject the entry, and start then drops every
            // cell.
            if (input.available() != 0) {
                throw new IOException("Trailing bytes in environment cell");
            }
            return new CellObservation(dimension, chunk, revision, minimumY, maximumY, confidences, boundaries);
        }
    }

    private record Key(ResourceKey<Level> dimension, ChunkPos chunk) {
    }

    public record Status(boolean active, int pendingWrites, int pendingAliasWrites, long totalWritten,
                         long dropped, long writeFailures, long loadFailures, long aliasFailures,
                         long aliasDropped) {
    }
}
