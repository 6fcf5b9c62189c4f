/*
 * Validates geofence and beacon entry and exit reports, turns each valid one into a timestamped
 * JSON event, and hands it to a region request manager to be sent. The event's extra field is a
 * URL query string of region fields plus up to five custom parameters. A caller's listener is
 * stored under the region id and is later removed and called when the request manager reports back
 * through onRegionRequestComplete. Invalid input instead calls the listener at once with a null
 * region id and sends nothing. The single instance from getInstance owns the request manager and
 * registers itself as that manager's completion listener while it is being constructed.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The class which initializes PIORegion request manager
 * and sends the geofence/beacon events.
 * All the geofence / beacon data validations happen here.
 */
class PIORegionManager implements PIORegionRequestCompletionListener {

    /**
     * Set by the first getInstance call; later calls reuse it and ignore the context they pass in.
     */
    private static PIORegionManager INSTANCE;

    /**
     * Built and initialised in the constructor; every valid report is sent through it and its
     * results come back via onRegionRequestComplete.
     */
    private PIORegionRequestManager mRegionRequestManager;
    /**
     * Listeners waiting for a result, keyed by geofence or beacon id. A second report for the same
     * id before the first completes replaces the earlier listener, so only the latest one is
     * called.
     */
    private HashMap<String, PIORegionCompletionListener> mRegionCompletionListenersMap;

    private PIORegionManager(Context context) {
        // The field is always null at this point in the constructor, so the map is always created
        // here.
        if (null == mRegionCompletionListenersMap) {
            mRegionCompletionListenersMap = new HashMap<>();
        }
        mRegionRequestManager = new PIORegionRequestManager();
        // init must come before registerCompletionListener, because registration only logs and
        // does nothing while the request manager's listener list has not been created.
        mRegionRequestManager.init(context);
        mRegionRequestManager.registerCompletionListener(this);
    }

    /**
     * Gets the PIORegionManager instance.
     *
     * @param context The reference to the application context.
     * @return The PIORegionManager instance
     */
    public static PIORegionManager getInstance(Context context) {
        // Only the first caller's context reaches the request manager's init.
        if (INSTANCE == null) {
            INSTANCE = new PIORegionManager(context);
        }
        return INSTANCE;
    }

    /**
     * Wraps the extra string in an event with a millisecond, zone-qualified timestamp, the current
     * session id, the event type's string as name and a fresh event id. It then serialises the
     * event to JSON for sending.
     */
    private void createAndSendEventRequest(String regionId, PIORegionEventType regionEventType, String customParamsStr) {

        PIOEvent eventInfo = new PIOEvent();
        eventInfo.setTimestamp(PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
        eventInfo.setSessionID(PIOSessionManager.INSTANCE.getSessionId());
        eventInfo.setExtra(customParamsStr);
        eventInfo.setEventName(regionEventType.toString());
        eventInfo.setEventID(PIOEventManager.INSTANCE.generateEventID());

        String payloadStr = eventInfo.getJson();

        PIOLogger.v("PIORM cSER payload: " + payloadStr);

        // The region id and event type are passed along so the request manager can attach them to
        // the request and return them with the response, which is how the waiting listener is
        // found again.
        mRegionRequestManager.sendRequest(payloadStr, regionId, regionEventType);

    }

    /**
     * Handles the onGeoRegionEntered event.
     *
     * @param geoRegion The {@link PIOGeoRegion} object.
     * @param listener  The {@link PIORegionCompletionListener} object.
     */
    void onGeoRegionEntered(PIOGeoRegion geoRegion, PIORegionCompletionListener listener) {
        // validateData returns null when the region is acceptable, otherwise a message; the empty
        // check covers both.
        String error = validateData(geoRegion, PIORegionEventType.GEOFENCE_ENTRY);

        if (!TextUtils.isEmpty(error)) {
            PIOLogger.v("PIORM oGRE Invalid data: " + error);

            // The description is written onto the shared ERROR_INVALID_DATA constant itself, so it
            // holds the latest message until the next invalid report overwrites it.
            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + error);
            if (null != listener) {
                // The region id is null here because the region may be null or lack its id; no map
                // entry is made and no request is sent.
                listener.onRegionReported(null, PIORegionEventType.GEOFENCE_ENTRY, PIORegionException.ERROR_INVALID_DATA);
            }
            return;
        }

        String geofenceId = geoRegion.getGeofenceId();

        // With no listener the request is still sent; its completion finds no map entry and
        // nothing is called.
        if (null != listener) {
            mRegionCompletionListenersMap.put(geofenceId, listener);
        }

        createAndSendEventRequest(geofenceId, PIORegionEventType.GEOFENCE_ENTRY,
                formGeoEntryExtra(geoRegion, geoRegion.getExtra()));
    }

    /**
     * Handles the onGeoRegionExited event.
     *
     * @param geoRegion The {@link PIOGeoRegion} object.
     * @param listener  The {@link PIORegionCompletionListener} object.
     */
    void onGeoRegionExited(PIOGeoRegion geoRegion, PIORegionCompletionListener listener) {

        // Same flow as geofence entry, except the extra comes from formGeoExitExtra and the
        // listener receives GEOFENCE_EXIT.
        String error = validateData(geoRegion, PIORegionEventType.GEOFENCE_EXIT);

        if (!TextUtils.isEmpty(error)) {
            PIOLogger.v("PIORM oGRE Invalid data: " + error);

            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + error);
            if (null != listener) {
                listener.onRegionReported(null, PIORegionEventType.GEOFENCE_EXIT, PIORegionException.ERROR_INVALID_DATA);
            }
            return;
        }

        String geofenceId = geoRegion.getGeofenceId();

        if (null != listener) {
            mRegionCompletionListenersMap.put(geofenceId, listener);
        }

        createAndSendEventRequest(geofenceId, PIORegionEventType.GEOFENCE_EXIT,
                formGeoExitExtra(geoRegion, geoRegion.getExtra()));
    }

    /**
     * Handles the onBeaconRegionEntered event.
     *
     * @param beaconRegion The {@link PIOBeaconRegion} object.
     * @param listener     The {@link PIORegionCompletionListener} object.
     */
    void onBeaconRegionEntered(PIOBeaconRegion beaconRegion, PIORegionCompletionListener listener) {

        // Same flow as the geofence handlers, keyed by beacon id instead of geofence id.
        String error = validateData(beaconRegion, PIORegionEventType.BEACON_ENTRY);

        if (!TextUtils.isEmpty(error)) {
            PIOLogger.v("PIORM oBRE Invalid data: " + error);

            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + error);
            if (null != listener) {
                listener.onRegionReported(null, PIORegionEventType.BEACON_ENTRY, PIORegionException.ERROR_INVALID_DATA);
            }
            return;
        }

        String beaconId = beaconRegion.getBeaconId();

        if (null != listener) {
            mRegionCompletionListenersMap.put(beaconId, listener);

        }
        createAndSendEventRequest(beaconId, PIORegionEventType.BEACON_ENTRY,
                formBeaconEntryExtra(beaconRegion, beaconRegion.getExtra()));
    }

    /**
     * Handles the onBeaconRegionExited event.
     *
     * @param beaconRegion The {@link PIOBeaconRegion} object.
     * @param listener     The {@link PIORegionCompletionListener} object.
     */
    void onBeaconRegionExited(PIOBeaconRegion beaconRegion, PIORegionCompletionListener listener) {

        // Same flow as beacon entry, with exit keys and BEACON_EXIT.
        String error = validateData(beaconRegion, PIORegionEventType.BEACON_EXIT);

        if (!TextUtils.isEmpty(error)) {
            PIOLogger.v("PIORM oBRE Invalid data: " + error);

            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + error);
            if (null != listener) {
                listener.onRegionReported(null, PIORegionEventType.BEACON_EXIT, PIORegionException.ERROR_INVALID_DATA);
            }
            return;
        }

        String beaconId = beaconRegion.getBeaconId();

        if (null != listener) {
            mRegionCompletionListenersMap.put(beaconId, listener);
        }

        createAndSendEventRequest(beaconId, PIORegionEventType.BEACON_EXIT,
                formBeaconExitExtra(beaconRegion, beaconRegion.getExtra()));
    }

    /**
     * Collects the region fields under RSYS_GEN_ keys, then the custom parameters, and converts
     * the map with mapToUrlQueryString. Because the HashMap has no fixed order, the order of pairs
     * in the string is not fixed either.
     */
    private String formGeoEntryExtra(PIOGeoRegion geoRegion, Map<String, String> customParams) {

        Map<String, String> extraMap = new HashMap<>();
        // Seconds precision, unlike the event timestamp, which also carries milliseconds.
        extraMap.put("RSYS_GEN_TIME", PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        extraMap.put("RSYS_GEN_SOURCE", geoRegion.getSource());
        extraMap.put("RSYS_GEN_ZONE_ID", geoRegion.getZoneId());
        extraMap.put("RSYS_GEN_ZONE_NAME", geoRegion.getZoneName());
        extraMap.put("RSYS_GEN_FENCE_ID", geoRegion.getGeofenceId());
        extraMap.put("RSYS_GEN_FENCE_NAME", geoRegion.getGeofenceName());
        // Speed and bearing are sent only for geofence entry; geofence exit sends dwell time
        // instead.
        extraMap.put("RSYS_GEN_DEVICE_SPEED", geoRegion.getDeviceSpeed());
        extraMap.put("RSYS_GEN_DEVICE_BEARING", geoRegion.getDeviceBearing());

        if (null != customParams) {
            // Custom parameters go in last, so a custom key equal to a generated key such as
            // RSYS_GEN_SOURCE replaces the generated value.
            extraMap.putAll(customParams);
        }
        return PIOCommonUtils.mapToUrlQueryString(extraMap, false);
    }

    /**
     * Same shape as the entry extra, but with RSYS_GEX_ keys.
     */
    private String formGeoExitExtra(PIOGeoRegion geoRegion, Map<String, String> customParams) {

        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("RSYS_GEX_TIME", PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        extraMap.put("RSYS_GEX_SOURCE", geoRegion.getSource());
        extraMap.put("RSYS_GEX_ZONE_ID", geoRegion.getZoneId());
        extraMap.put("RSYS_GEX_ZONE_NAME", geoRegion.getZoneName());
        extraMap.put("RSYS_GEX_FENCE_ID", geoRegion.getGeofenceId());
        extraMap.put("RSYS_GEX_FENCE_NAME", geoRegion.getGeofenceName());
        extraMap.put("RSYS_GEX_DWELL_TIME", geoRegion.getDwellTime());

        if (null != customParams) {
            extraMap.putAll(customParams);
        }
        return PIOCommonUtils.mapToUrlQueryString(extraMap, false);
    }

    /**
     * Beacon entry extra under RSYS_BEN_ keys; it carries both iBeacon and Eddystone identifiers
     * whether or not they are set.
     */
    private String formBeaconEntryExtra(PIOBeaconRegion beaconRegion, Map<String, String> customParams) {

        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("RSYS_BEN_TIME", PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        extraMap.put("RSYS_BEN_SOURCE", beaconRegion.getSource());
        extraMap.put("RSYS_BEN_ZONE_ID", beaconRegion.getZoneId());
        extraMap.put("RSYS_BEN_ZONE_NAME", beaconRegion.getZoneName());
        extraMap.put("RSYS_BEN_BEACON_ID", beaconRegion.getBeaconId());
        extraMap.put("RSYS_BEN_BEACON_NAME", beaconRegion.getBeaconName());
        extraMap.put("RSYS_BEN_BEACON_TAG", beaconRegion.getBeaconTag());
        extraMap.put("RSYS_BEN_IBEACON_UUID", beaconRegion.getiBeaconUUID());
        // The map holds strings, so major and minor go through String.valueOf.
        extraMap.put("RSYS_BEN_IBEACON_MAJOR", String.valueOf(beaconRegion.getiBeaconMajor()));
        extraMap.put("RSYS_BEN_IBEACON_MINOR", String.valueOf(beaconRegion.getiBeaconMinor()));
        extraMap.put("RSYS_BEN_EDDY_ID1", beaconRegion.getEddyStoneID1());
        extraMap.put("RSYS_BEN_EDDY_ID2", beaconRegion.getEddyStoneID2());
        // Proximity is sent only on beacon entry; beacon exit sends dwell time instead.
        extraMap.put("RSYS_BEN_PROXIMITY", beaconRegion.getBeaconProximity());

        if (null != customParams) {
            extraMap.putAll(customParams);
        }
        return PIOCommonUtils.mapToUrlQueryString(extraMap, false);
    }

    /**
     * Beacon exit extra under RSYS_BEX_ keys, with the same override rule for custom parameters.
     */
    private String formBeaconExitExtra(PIOBeaconRegion beaconRegion, Map<String, String> customParams) {

        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("RSYS_BEX_TIME", PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        extraMap.put("RSYS_BEX_SOURCE", beaconRegion.getSource());
        extraMap.put("RSYS_BEX_ZONE_ID", beaconRegion.getZoneId());
        extraMap.put("RSYS_BEX_ZONE_NAME", beaconRegion.getZoneName());
        extraMap.put("RSYS_BEX_BEACON_ID", beaconRegion.getBeaconId());
        extraMap.put("RSYS_BEX_BEACON_NAME", beaconRegion.getBeaconName());
        extraMap.put("RSYS_BEX_BEACON_TAG", beaconRegion.getBeaconTag());
        extraMap.put("RSYS_BEX_IBEACON_UUID", beaconRegion.getiBeaconUUID());
        extraMap.put("RSYS_BEX_IBEACON_MAJOR", String.valueOf(beaconRegion.getiBeaconMajor()));
        extraMap.put("RSYS_BEX_IBEACON_MINOR", String.valueOf(beaconRegion.getiBeaconMinor()));
        extraMap.put("RSYS_BEX_EDDY_ID1", beaconRegion.getEddyStoneID1());
        extraMap.put("RSYS_BEX_EDDY_ID2", beaconRegion.getEddyStoneID2());
        extraMap.put("RSYS_BEX_DWELL_TIME", beaconRegion.getDwellTime());

        if (null != customParams) {
            extraMap.putAll(customParams);
        }
        return PIOCommonUtils.mapToUrlQueryString(extraMap, false);
    }

    /**
     * Checks run in a fixed order and the first failure wins: a null region, then a missing id or
     * name, then more than five custom parameters, then field lengths. For example, five custom
     * entries pass and six fail.
     */
    private String validateData(PIORegion region, PIORegionEventType regionEventType) {

        String errorStr = null;
        if (null == region) {
            PIOLogger.v("PIORM vD region is null");
            return "Region object should not be empty";
        }

        switch (regionEventType) {

            case GEOFENCE_ENTRY:
            case GEOFENCE_EXIT:
                // The cast assumes the event type matches the region's class; a beacon region
                // given a geofence event type throws ClassCastException.
                PIOGeoRegion geoRegion = (PIOGeoRegion) region;
                if (TextUtils.isEmpty(geoRegion.getGeofenceId()) || TextUtils.isEmpty(geoRegion.getGeofenceName())) {
                    errorStr = "Mandatory parameters are missing";
                } else if (geoRegion.getExtra() != null && geoRegion.getExtra().size() > 5) {
                    errorStr = "Custom Parameters should be less than 5";
                } else if (!isValidRegion(geoRegion)) {
                    errorStr = "Maximum String length allowed is 256";
                }
                break;

            case BEACON_ENTRY:
            case BEACON_EXIT:

                PIOBeaconRegion beaconRegion = (PIOBeaconRegion) region;
                // An empty name fails just like an empty id, so both are required before anything
                // is sent.
                if (TextUtils.isEmpty(beaconRegion.getBeaconId()) || TextUtils.isEmpty(beaconRegion.getBeaconName())) {
                    errorStr = "Mandatory parameters are missing";
                } else if (beaconRegion.getExtra() != null && beaconRegion.getExtra().size() > 5) {
                    errorStr = "Custom Parameters should be less than 5";
                } else if (!isValidRegion(beaconRegion)) {
                    errorStr = "Maximum String length allowed is 256";
                }
                break;

            // Any other event type passes with a null error.
            default:
                break;
        }
        return errorStr;
    }

    /**
     * Applies the length rule to the listed string fields and to each custom parameter value.
     * Custom keys, beacon major and minor, and the geofence speed, bearing and dwell time are not
     * checked. A region of any other class passes.
     */
    private boolean isValidRegion(PIORegion region) {
        if (region instanceof PIOGeoRegion) {
            PIOGeoRegion geoRegion = (PIOGeoRegion) region;
            if (!isValidStringLength(geoRegion.getGeofenceName())
                    || !isValidStringLength(geoRegion.getGeofenceId())
                    || !isValidStringLength(geoRegion.getZoneName())
                    || !isValidStringLength(geoRegion.getZoneId())
                    || !isValidStringLength(geoRegion.getSource())) {
                return false;
            }

            // Only values are checked; a key of any length passes.
            if (geoRegion.getExtra() != null) {
                for (Map.Entry<String, String> entry : geoRegion.getExtra().entrySet()) {
                    String extraEntry = entry.getValue();
                    if (!isValidStringLength(extraEntry)) {
                        return false;
                    }
                }
            }
        } else if (region instanceof PIOBeaconRegion) {
            PIOBeaconRegion beaconRegion = (PIOBeaconRegion) region;
            if (!isValidStringLength(beaconRegion.getBeaconName())
                    || !isValidStringLength(beaconRegion.getBeaconId())
                    || !isValidStringLength(beaconRegion.getZoneName())
                    || !isValidStringLength(beaconRegion.getZoneId())
                    || !isValidStringLength(beaconRegion.getSource())
                    || !isValidStringLength(beaconRegion.getBeaconProximity())
                    || !isValidStringLength(beaconRegion.getBeaconTag())
                    || !isValidStringLength(beaconRegion.getEddyStoneID1())
                    || !isValidStringLength(beaconRegion.getEddyStoneID2())
                    || !isValidStringLength(beaconRegion.getiBeaconUUID())) {
                return false;
            }

            if (beaconRegion.getExtra() != null) {
                for (Map.Entry<String, String> entry : beaconRegion.getExtra().entrySet()) {
                    String extraEntry = entry.getValue();
                    if (!isValidStringLength(extraEntry)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean isValidStringLength(String str) {
        // Null passes. Length counts UTF-16 chars, so 255 chars pass and 256 fail.
        return str == null || str.length() < 256;
    }

    private void notifyCompletionListener(String regionId, PIORegionEventType regionEventType,
                                          PIORegionException error) {
        if (null != mRegionCompletionListenersMap) {
            // Removing before calling means each stored listener is called at most once and the
            // map does not keep finished entries. A null region id, which the request manager
            // gives when its extra data does not split into three fields, never matches, because
            // only non-empty ids are stored.
            PIORegionCompletionListener regionCompletionListener = mRegionCompletionListenersMap.remove(regionId);
            if (null != regionCompletionListener) {
                regionCompletionListener.onRegionReported(regionId, regionEventType, error);
            }
        }
    }

    /**
     * Called by the request manager for each response other than a 429, with a null error on HTTP
     * 200 or 202. The request manager only calls it with a non-null response, which the log line
     * relies on.
     */
    @Override
    public void onRegionRequestComplete(PIOInternalResponse response, String regionId, PIORegionEventType regionEventType, PIORegionException error) {

        PIOLogger.v("PIORM oRRC " + response.getResponseCode() + " for regionId: " + regionId +
                " and regionEventType: " + regionEventType);

        notifyCompletionListener(regionId, regionEventType, error);
    }
}
