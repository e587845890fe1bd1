/*
 * Receives durable discovery records to store, and deletions identified by subject, dimension and
 * location id.
 */
package dev.jalranor.wildtrack.internal.discovery;

import dev.jalranor.wildtrack.api.discovery.DiscoverySubject;
import dev.jalranor.wildtrack.api.location.LocationId;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface DiscoveryPersistenceSink {
	/**
	 * Shared no-op instance that ignores both calls, for use when nothing is persisted.
	 */
	DiscoveryPersistenceSink NONE = new DiscoveryPersistenceSink() {
		@Override
		public void upsert(DefaultDiscoveryService.DurableRecord record) {
		}

		@Override
		public void delete(
				DiscoverySubject subject,
				ResourceKey<Level> dimension,
				LocationId locationId
		) {
		}
	};

	void upsert(DefaultDiscoveryService.DurableRecord record);

	void delete(DiscoverySubject subject, ResourceKey<Level> dimension, LocationId locationId);
}
