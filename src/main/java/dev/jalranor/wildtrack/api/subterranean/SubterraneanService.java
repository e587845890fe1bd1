/*
 * Chunk-keyed read interface for subterranean profiles: implementers supply query and
 * connectivity, and the default methods build on query. scanProgress maps a present profile to
 * AVAILABLE progress, and region returns empty unless overridden. nearestEntrance calls query once
 * for each chunk in a square around a point and keeps the closest entrance candidate column.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/// Reads subterranean profiles per chunk.
public interface SubterraneanService {

  SubterraneanQueryResult query(SubterraneanQuery query);

  /// Derives progress from the queried profile, if any.
  /// Implementations may override this to report partial observation.
  default SubterraneanScanProgress scanProgress(SubterraneanQuery query) {
    Objects.requireNonNull(query, "query");
    // Without a profile the result is unknown(). With one, it is AVAILABLE at the profile's
    // revision with 0 of 0 layers, which the progress record accepts and reports as 100 percent.
    return query(query).profile()
        .map(profile -> new SubterraneanScanProgress(
            SubterraneanScanPhase.AVAILABLE,
            profile.revision(),
            0,
            0))
        .orElseGet(SubterraneanScanProgress::unknown);
  }

  Optional<SubterraneanConnectivity> connectivity(SubterraneanQuery query);

  /// Returns a volume-based region projection when this service can provide one.
  default Optional<SubterraneanRegion> region(SubterraneanRegionQuery query) {
    Objects.requireNonNull(query, "query");
    return Optional.empty();
  }

  /// Searches the chunks within the maximum distance for the nearest
  /// entrance candidate column; chunks without a profile are reported missing.
  default EntranceProximityResult nearestEntrance(
      EntranceProximityQuery proximity) {
    Objects.requireNonNull(proximity, "proximity");
    // The chunk bounds cover a square of half-width maximumDistance around the point. floorDiv
    // rounds toward negative infinity so negative coordinates fall in the right chunk; for
    // example, blockX 5 with distance 20 spans blocks -15..25, which is chunks -1..1.
    int minimumChunkX = Math.floorDiv(
        proximity.blockX() - proximity.maximumDistance(),
        16);
    int maximumChunkX = Math.floorDiv(
        proximity.blockX() + proximity.maximumDistance(),
        16);
    int minimumChunkZ = Math.floorDiv(
        proximity.blockZ() - proximity.maximumDistance(),
        16);
    int maximumChunkZ = Math.floorDiv(
        proximity.blockZ() + proximity.maximumDistance(),
        16);
    // LinkedHashSet keeps missing chunks in scan order: z outer, x inner.
    Set<ChunkPos> missing = new LinkedHashSet<>();
    EntranceColumnMatch nearest = null;
    double nearestSquared = Double.POSITIVE_INFINITY;
    // Squared distances are compared so no square root is taken per column. The cast to double
    // before multiplying keeps large distances from overflowing int.
    double maximumSquared = (double) proximity.maximumDistance()
        * proximity.maximumDistance();
    for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
      for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
        ChunkPos chunk = new ChunkPos(chunkX, chunkZ);
        SubterraneanQueryResult result = query(new SubterraneanQuery(
            proximity.dimension(),
            chunk));
        if (result.profile().isEmpty()) {
          missing.add(chunk);
          continue;
        }
        SubterraneanProfile profile = result.profile().orElseThrow();
        for (int localZ = 0; localZ < 16; localZ++) {
          for (int localX = 0; localX < 16; localX++) {
            // All 256 columns of the chunk are tested, and only entrance candidates are measured.
            if (!profile.entranceCandidates().isCandidate(localX, localZ)) {
              continue;
            }
            int worldX = chunk.getMinBlockX() + localX;
            int worldZ = chunk.getMinBlockZ() + localZ;
            // The distance is horizontal only, from the candidate's block coordinates to the
            // queried block coordinates.
            double dx = (double) worldX - proximity.blockX();
            double dz = (double) worldZ - proximity.blockZ();
            double distanceSquared = dx * dx + dz * dz;
            // The first test drops columns in the square's corners that lie beyond
            // maximumDistance. Strict less-than keeps the first of equidistant columns in scan
            // order.
            if (distanceSquared <= maximumSquared
                && distanceSquared < nearestSquared) {
              nearestSquared = distanceSquared;
              nearest = new EntranceColumnMatch(
                  worldX,
                  worldZ,
                  Math.sqrt(distanceSquared),
                  chunk,
                  profile.revision());
            }
          }
        }
      }
    }
    // Any missing chunk makes the result PARTIAL even when a match was found, since an unprofiled
    // chunk could hold a closer candidate.
    EntranceProximityStatus status = missing.isEmpty()
        ? EntranceProximityStatus.COMPLETE
        : EntranceProximityStatus.PARTIAL;
    return new EntranceProximityResult(
        status,
        Optional.ofNullable(nearest),
        missing);
  }
}
