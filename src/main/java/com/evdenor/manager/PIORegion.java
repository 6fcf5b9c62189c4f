package com.evdenor.manager;

import java.util.Map;

/**
 * What a geofence and a beacon have in common: where the event came from, its zone, the dwell time and up to five custom parameters.
 */
public class PIORegion {

    private String source;
    private String zoneId;
    private String zoneName;
    /**
     * Kept as a string and sent as set.
     */
    private String dwellTime;
    /**
     * The map is kept as given, and nothing here limits its size.
     */
    private Map<String, String> extra;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(String dwellTime) {
        this.dwellTime = dwellTime;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
