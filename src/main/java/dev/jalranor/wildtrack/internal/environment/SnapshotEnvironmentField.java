/*
 * Presents a set of chunk snapshots as an environment field addressed by block x and z. The
 * block's chunk is found by its packed position, and the cell reports the surface height together
 * with the biome just below the surface and that biome's tags.
 */
package dev.jalranor.wildtrack.internal.environment;

import dev.jalranor.wildtrack.api.environment.EnvironmentCell;
import dev.jalranor.wildtrack.api.environment.EnvironmentField;
import dev.jalranor.wildtrack.api.observation.ChunkObservationSnapshot;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

final class SnapshotEnvironmentField implements EnvironmentField {
	private final Map<Long, ChunkObservationSnapshot> snapshots;

	/**
	 * Indexes by packed chunk position alone, so two snapshots of the same chunk are rejected even
	 * when their dimensions differ.
	 */
	SnapshotEnvironmentField(Collection<? extends ChunkObservationSnapshot> snapshots) {
		Map<Long, ChunkObservationSnapshot> indexed = new HashMap<>();
		for (ChunkObservationSnapshot snapshot : snapshots) {
			if (indexed.put(snapshot.chunkPosition().pack(), snapshot) != null) {
				throw new IllegalArgumentException("Duplicate chunk snapshot");
			}
		}
		this.snapshots = Map.copyOf(indexed);
	}

	@Override
	public boolean contains(int blockX, int blockZ) {
		return snapshots.containsKey(ChunkPos.pack(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16)));
	}

	@Override
	public EnvironmentCell cell(int blockX, int blockZ) {
		ChunkObservationSnapshot snapshot = snapshots.get(
				ChunkPos.pack(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16))
		);
		if (snapshot == null) {
			throw new IllegalStateException("Environment is not known at " + blockX + "," + blockZ);
		}
		// floorMod keeps local coordinates in 0 to 15 even for negative blocks; block -1 becomes
		// local 15 in chunk -1.
		int localX = Math.floorMod(blockX, 16);
		int localZ = Math.floorMod(blockZ, 16);
		int surfaceY = snapshot.height(Heightmap.Types.WORLD_SURFACE, localX, localZ);
		// Reads the biome one block below the surface height, clamped into the snapshot's vertical
		// range; for example, with a minimum Y of -64 a surface at -64 would give -65, which is
		// clamped to -64.
		int biomeY = Math.max(
				snapshot.minimumY(),
				Math.min(surfaceY - 1, snapshot.maximumYExclusive() - 1)
		);
		Holder<Biome> biome =
				snapshot.biome(localX, biomeY, localZ);
		// Thrown for an unregistered holder; the environment service reports that exception as
		// UNREGISTERED_BIOME.
		Identifier biomeId = biome.unwrapKey()
				.orElseThrow(() -> new IllegalStateException("Biome holder is not registered"))
				.identifier();
		// Keeps only the tag identifiers, collected into an unmodifiable set.
		Set<Identifier> tags = biome.tags()
				.map(tag -> tag.location())
				.collect(Collectors.toUnmodifiableSet());
		return new EnvironmentCell(surfaceY, biomeId, tags);
	}
}
