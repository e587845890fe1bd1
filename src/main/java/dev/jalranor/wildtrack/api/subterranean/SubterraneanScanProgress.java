/*
 * Validated snapshot of how far one region's scan has got: a phase, a non-negative revision, and a
 * captured/total layer count. The compact constructor enforces phase-specific rules, and percent()
 * and ready() derive display values from the stored fields.
 */
package dev.jalranor.wildtrack.api.subterranean;

import java.util.Objects;

/// Current observation progress for one subterranean region.
public record SubterraneanScanProgress(
    SubterraneanScanPhase phase,
    long revision,
    int capturedLayers,
    int totalLayers) {
  public SubterraneanScanProgress {
    Objects.requireNonNull(phase, "phase");
    if (revision < 0L) {
      throw new IllegalArgumentException("Revision cannot be negative");
    }
    // Layer counts must satisfy 0 <= captured <= total, so 5 of 4 is rejected.
    if (capturedLayers < 0 || totalLayers < 0 || capturedLayers > totalLayers) {
      throw new IllegalArgumentException(
          "Captured layers must be within the total layer count");
    }
    // UNKNOWN requires revision 0 and total 0. Together with the check above this also forces
    // captured to 0, which is exactly what unknown() builds.
    if (phase == SubterraneanScanPhase.UNKNOWN
        && (revision != 0L || totalLayers != 0)) {
      throw new IllegalArgumentException(
          "Unknown progress cannot describe a revision or volume");
    }
    if (phase == SubterraneanScanPhase.QUEUED && capturedLayers != 0) {
      throw new IllegalArgumentException(
          "Queued progress cannot contain captured layers");
    }
    // ANALYZING and AVAILABLE need captured == total. A count of 0 of 0 satisfies this, and the
    // default scanProgress in SubterraneanService builds AVAILABLE that way.
    if ((phase == SubterraneanScanPhase.ANALYZING
           || phase == SubterraneanScanPhase.AVAILABLE)
        && capturedLayers != totalLayers) {
      throw new IllegalArgumentException(
          "Analyzing and available observations must be fully captured");
    }
  }

  public static SubterraneanScanProgress unknown() {
    return new SubterraneanScanProgress(
        SubterraneanScanPhase.UNKNOWN,
        0L,
        0,
        0);
  }

  /// Returns progress as a whole percentage, truncated.
  public int percent() {
    // AVAILABLE short-circuits to 100 because an AVAILABLE record may hold 0 of 0 layers, which
    // the formula below would report as 0.
    if (phase == SubterraneanScanPhase.AVAILABLE) {
      return 100;
    }
    // The long multiplication avoids int overflow, so 3 of 8 gives 300 / 8 = 37. A zero total
    // returns 0 instead of dividing by zero.
    return totalLayers == 0 ? 0 : (int) (capturedLayers * 100L / totalLayers);
  }

  /// True only once the phase is available.
  public boolean ready() {
    return phase == SubterraneanScanPhase.AVAILABLE;
  }
}
