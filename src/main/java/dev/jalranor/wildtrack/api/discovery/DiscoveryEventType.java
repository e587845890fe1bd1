/*
 * Lists the kinds of discovery occurrence an event can carry.
 */
package dev.jalranor.wildtrack.api.discovery;

public enum DiscoveryEventType {
    ENTER,
    LEAVE,
    FIRST_DISCOVERED,
    DATA_CHANGED
}
