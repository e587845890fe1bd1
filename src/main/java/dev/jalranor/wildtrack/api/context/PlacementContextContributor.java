package dev.jalranor.wildtrack.api.context;

import dev.jalranor.wildtrack.api.placement.PlacementContext;

import net.minecraft.resources.Identifier;

/** Application extension producing context from the immutable base context. */
public interface PlacementContextContributor {
    Identifier id();

    /**
     * The builder is shared with other contributors. A put past its capacity throws
     * IllegalStateException and leaves the builder unchanged.
     */
    void contribute(PlacementContext context, ContextValueMap.Builder builder);
}
