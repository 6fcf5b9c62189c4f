/*
 * A plain data holder that adds a geofence id and name and the device speed and bearing to the
 * region fields inherited from PIORegion.
 */
package com.evdenor.manager;

/**
 * One geofence; speed and bearing are kept as the strings that are sent.
 */
public class PIOGeoRegion extends PIORegion {

    /**
     * All four fields start null and stay null until set. Nothing here checks the format or range
     * of any value, including the speed and bearing strings.
     */
    private String geofenceId;
    private String geofenceName;
    private String deviceSpeed;
    private String deviceBearing;

    public String getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public String getGeofenceName() {
        return geofenceName;
    }

    public void setGeofenceName(String geofenceName) {
        this.geofenceName = geofenceName;
    }

    public String getDeviceSpeed() {
        return deviceSpeed;
    }

    public void setDeviceSpeed(String deviceSpeed) {
        this.deviceSpeed = deviceSpeed;
    }

    public String getDeviceBearing() {
        return deviceBearing;
    }

    public void setDeviceBearing(String deviceBearing) {
        this.deviceBearing = deviceBearing;
    }
}
