/*
 * Contract for holding placement rules, finding them by id and reporting how many are held against
 * a capacity.
 */
package dev.jalranor.wildtrack.api.placement;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface PlacementRuleRegistry {
	void register(PlacementRule rule);

	Optional<PlacementRule> find(Identifier id);

	List<PlacementRule> rules();

	int size();

	int capacity();

	boolean unregister(PlacementRule rule);
}
