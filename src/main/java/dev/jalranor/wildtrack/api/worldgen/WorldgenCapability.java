/*
 * Names the kinds of data a worldgen capture can include; WorldgenRequest requires TERRAIN and
 * BIOMES in every request.
 */
package dev.jalranor.wildtrack.api.worldgen;

public enum WorldgenCapability {
    TERRAIN,
    BIOMES,
    SURFACE,
    SUBTERRANEAN
}
