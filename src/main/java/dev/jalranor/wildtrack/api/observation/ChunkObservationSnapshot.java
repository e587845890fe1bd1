/*
 * Read-only chunk data at one generation stage and revision, addressed by local coordinates.
 * supports tests an analyzer profile against the snapshot, and validateLocalCoordinates provides a
 * shared bounds check.
 */
package dev.jalranor.wildtrack.api.observation;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface ChunkObservationSnapshot {
    ResourceKey<Level> dimension();

    ChunkPos chunkPosition();

    ObservationStage stage();

    Set<SnapshotCapability> capabilities();

    long revision();

    int minimumY();

    int maximumYExclusive();

    BlockState blockState(int localX, int y, int localZ);

    Holder<Biome> biome(int localX, int y, int localZ);

    int height(Heightmap.Types type, int localX, int localZ);

    boolean isUniformSection(int sectionY);

    /**
     * True only if the stage is at least the profile's minimum and every required capability is
     * present; a FEATURES snapshot without HEIGHTMAPS fails a profile that needs heightmaps.
     */
    default boolean supports(AnalysisProfile profile) {
        return stage().satisfies(profile.minimumStage())
                && capabilities().containsAll(profile.requiredCapabilities());
    }

    /**
     * x and z run from 0 to 15; y runs from minimumY up to, but not including, maximumYExclusive.
     */
    default void validateLocalCoordinates(int localX, int y, int localZ) {
        if (localX < 0 || localX > 15 || localZ < 0 || localZ > 15
                || y < minimumY() || y >= maximumYExclusive()) {
            throw new IndexOutOfBoundsException(
                    "Snapshot coordinate outside chunk: " + localX + "," + y + "," + localZ);
        }
    }
}
