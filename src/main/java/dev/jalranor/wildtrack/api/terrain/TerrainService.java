/*
 * Answers a terrain query with a result whose status tells whether a profile could be built.
 */
package dev.jalranor.wildtrack.api.terrain;

public interface TerrainService {

    TerrainQueryResult query(TerrainQuery query);
}
