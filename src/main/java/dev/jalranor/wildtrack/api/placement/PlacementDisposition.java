/*
 * Outcomes a placement decision can take for one candidate.
 */
package dev.jalranor.wildtrack.api.placement;

public enum PlacementDisposition {
	ACCEPT,
	REJECT,
	DEFER
}
