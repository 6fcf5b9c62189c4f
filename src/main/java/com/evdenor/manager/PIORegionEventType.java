package com.evdenor.manager;

/**
 * Region events. toString gives the event name, "$" and the constant's name.
 */
public enum PIORegionEventType {
    GEOFENCE_ENTRY, GEOFENCE_EXIT, BEACON_ENTRY, BEACON_EXIT;

    @Override
    public String toString() {
        // GEOFENCE_ENTRY gives "$GEOFENCE_ENTRY", so renaming a constant changes its event name.
        return "$" + name();
    }
}
