/*
 * Holds the client's copy of discovered locations in an insertion-ordered map keyed by dimension
 * plus location id, capped at MAXIMUM_LOCATIONS entries with the oldest evicted first. upsert,
 * remove and reset change the map, while find and both snapshots calls read it, all synchronized
 * on this instance so reads never see a half-applied change.
 */
package dev.jalranor.wildtrack.client;

import dev.jalranor.wildtrack.api.discovery.ClientDiscoveryService;
import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

final class DefaultClientDiscoveryService implements ClientDiscoveryService {
	static final int MAXIMUM_LOCATIONS = 32_768;

	private final Map<Key, LocationSnapshot> locations = new LinkedHashMap<>();

	@Override
	public synchronized Optional<LocationSnapshot> find(ResourceKey<Level> dimension, LocationId locationId) {
		return Optional.ofNullable(locations.get(new Key(dimension, locationId)));
	}

	@Override
	public synchronized List<LocationSnapshot> snapshots(ResourceKey<Level> dimension) {
		// Scans every entry, so the cost grows with the whole map rather than with the dimension's
		// share, and results keep insertion order.
		return locations.entrySet().stream()
				.filter(entry -> entry.getKey().dimension().equals(dimension))
				.map(Map.Entry::getValue)
				.toList();
	}

	@Override
	public synchronized List<LocationSnapshot> snapshots() {
		// Copies the values so the returned list does not follow later upserts or removals.
		return List.copyOf(locations.values());
	}

	synchronized void reset() {
		locations.clear();
	}

	synchronized void upsert(LocationSnapshot snapshot) {
		Key key = new Key(snapshot.dimension(), snapshot.id());
		// Re-inserting moves the entry to the end, so the oldest entries are evicted first.
		locations.remove(key);
		locations.put(key, snapshot);
		// Example: at 32,768 entries, a new key makes 32,769 and evicts the first key once;
		// re-upserting an existing key leaves the size unchanged.
		while (locations.size() > MAXIMUM_LOCATIONS) {
			locations.remove(locations.keySet().iterator().next());
		}
	}

	synchronized void remove(ResourceKey<Level> dimension, LocationId locationId) {
		locations.remove(new Key(dimension, locationId));
	}

	private record Key(ResourceKey<Level> dimension, LocationId locationId) {}
}
