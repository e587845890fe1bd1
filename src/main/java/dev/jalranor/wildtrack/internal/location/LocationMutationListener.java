package dev.jalranor.wildtrack.internal.location;

import dev.jalranor.wildtrack.api.location.LocationId;
import dev.jalranor.wildtrack.api.location.LocationSnapshot;

import java.util.Set;

/**
 * Callbacks run while the runtime holds its write lock. Every default does nothing.
 */
public interface LocationMutationListener {
    default void onPublished(LocationSnapshot location) {}
    default void onDataChanged(LocationSnapshot location) {}
    default void onMerged(LocationSnapshot canonical, Set<LocationId> replacedIds) {}
    default void onRemoved(LocationSnapshot removed) {}
}
