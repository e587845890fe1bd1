/*
 * Lists the three outcomes a terrain query can report, each built by one TerrainQueryResult
 * factory.
 */
package dev.jalranor.wildtrack.api.terrain;

public enum TerrainQueryStatus {
    AVAILABLE,
    INSUFFICIENT_DATA,
    UNSUPPORTED_HEIGHTMAP
}
