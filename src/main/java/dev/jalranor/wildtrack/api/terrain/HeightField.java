/*
 * Reports which block columns have known heights and gives the height of each such column.
 */
package dev.jalranor.wildtrack.api.terrain;

public interface HeightField {

    boolean contains(int blockX, int blockZ);

    int height(int blockX, int blockZ);
}
