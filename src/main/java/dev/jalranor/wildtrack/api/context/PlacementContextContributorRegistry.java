/*
 * Accepts placement context contributors through register and returns them as a list.
 */
package dev.jalranor.wildtrack.api.context;

import java.util.List;

/** Registry of placement context contributors. */
public interface PlacementContextContributorRegistry {
    void register(PlacementContextContributor contributor);

    List<PlacementContextContributor> contributors();
}
