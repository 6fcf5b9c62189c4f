/*
 * A plain data holder that adds beacon identity and descriptive fields to PIORegion through
 * getters and setters, with no validation. iBeacon identifiers (UUID, major, minor) and two
 * Eddystone identifiers are stored side by side. Whichever fields are set determine what the
 * region describes.
 */
package com.evdenor.manager;

public class PIOBeaconRegion extends PIORegion {
    private String  beaconId;
    private String beaconName;
    private String beaconTag;
    private String beaconProximity;
    private String iBeaconUUID;
    /**
     * Unset int fields read as 0, so an unset major or minor cannot be told apart from a real 0;
     * unset String fields read as null.
     */
    private int iBeaconMajor;
    private int iBeaconMinor;
    private String eddyStoneID1;
    private String eddyStoneID2;


    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    public String getBeaconTag() {
        return beaconTag;
    }

    public void setBeaconTag(String beaconTag) {
        this.beaconTag = beaconTag;
    }

    public String getBeaconProximity() {
        return beaconProximity;
    }

    public void setBeaconProximity(String beaconProximity) {
        this.beaconProximity = beaconProximity;
    }

    public String getiBeaconUUID() {
        return iBeaconUUID;
    }

    public void setiBeaconUUID(String iBeaconUUID) {
        this.iBeaconUUID = iBeaconUUID;
    }

    public int getiBeaconMajor() {
        return iBeaconMajor;
    }

    public void setiBeaconMajor(int iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public int getiBeaconMinor() {
        return iBeaconMinor;
    }

    public void setiBeaconMinor(int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public String getEddyStoneID1() {
        return eddyStoneID1;
    }

    public void setEddyStoneID1(String eddyStoneID1) {
        this.eddyStoneID1 = eddyStoneID1;
    }

    public String getEddyStoneID2() {
        return eddyStoneID2;
    }

    public void setEddyStoneID2(String eddyStoneID2) {
        this.eddyStoneID2 = eddyStoneID2;
    }
}
