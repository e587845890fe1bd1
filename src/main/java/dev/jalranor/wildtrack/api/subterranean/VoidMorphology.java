/*
 * Sorts a void's bounding dimensions into one of four coarse shapes, with fill fraction deciding
 * the chamber case.
 */
package dev.jalranor.wildtrack.api.subterranean;

/// High-level shape of a connected void.
public enum VoidMorphology {
  COMPACT_CHAMBER,
  HORIZONTAL_PASSAGE,
  VERTICAL_SHAFT,
  IRREGULAR;

  /**
   * The tests run in order. Shaft if height is at least twice the longer horizontal side. Passage
   * if the longer horizontal side is at least twice both others. Chamber if no side exceeds twice
   * the shortest and fill is at least 0.35. Otherwise irregular. For example, 3x10x3 is a shaft.
   */
  public static VoidMorphology classify(LargestVoidShape shape) {
    int width = shape.widthBlocks();
    int height = shape.heightBlocks();
    int depth = shape.depthBlocks();
    int longestHorizontal = Math.max(width, depth);
    int shortestHorizontal = Math.min(width, depth);
    if (height >= longestHorizontal * 2) {
      return VERTICAL_SHAFT;
    }
    if (longestHorizontal >= shortestHorizontal * 2
        && longestHorizontal >= height * 2) {
      return HORIZONTAL_PASSAGE;
    }
    int longest = Math.max(longestHorizontal, height);
    int shortest = Math.min(shortestHorizontal, height);
    if (longest <= shortest * 2 && shape.fillFraction() >= 0.35D) {
      return COMPACT_CHAMBER;
    }
    return IRREGULAR;
  }
}
