/*
 * Holds the SDK setup values (API key, host, account data, project ID and URLs) and converts them
 * between three forms. These are a JSON string with "evdenor" and "google" objects, an Android
 * Parcel, and the in-memory fields. The JSON constructor and asJsonStr use the same key names. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

final class PIOConfiguration implements Parcelable {

    private String apiKey;
    private String googleProjectId;
    private String apiHost;
    private String accountToken;
    private String accountName;
    private String conversionUrl;
    private String riAppId;
    private String globalRoutingUrl;

    /**
     * Android uses this to rebuild instances and arrays when a PIOConfiguration is read back from
     * a Parcel.
     */
    public static final Parcelable.Creator<PIOConfiguration> CREATOR = new Parcelable.Creator<PIOConfiguration>() 
    {
        @Override
        @PIOGenerated
        public PIOConfiguration createFromParcel(Parcel inParcel)
        {
            return new PIOConfiguration(inParcel);
        }

        @Override
        @PIOGenerated
        public PIOConfiguration[] newArray(int size)
        {
            return new PIOConfiguration[size];
        }
    };

    /**
     * The read order must match writeToParcel exactly; googleProjectId comes seventh here and
     * there, and changing either side alone would shift every later string into the wrong field.
     */
    private PIOConfiguration(Parcel inParcel)
    {
        apiKey = inParcel.readString();
        apiHost = inParcel.readString();
        accountToken = inParcel.readString();
        accountName = inParcel.readString();
        conversionUrl = inParcel.readString();
        riAppId = inParcel.readString();
        googleProjectId = inParcel.readString();
        globalRoutingUrl = inParcel.readString();
    }

    /**
     * Every field stays null until a setter assigns it.
     */
    public PIOConfiguration()
    {

    }

    /**
     * The "evdenor" and "google" objects, apiKey and projectId are required and throw if missing;
     * the other keys are read through optString.
     */
    PIOConfiguration(String configJsonStr) throws Exception
    {
        // Malformed text throws here; "{}" parses but then throws on the next line because
        // "evdenor" is absent.
        JSONObject jObjConfig = new JSONObject(configJsonStr);

        JSONObject evdenorObj = jObjConfig.getJSONObject("evdenor");
        JSONObject googleObj = jObjConfig.getJSONObject("google");

        setApiKey(evdenorObj.getString("apiKey"));
        setAccountToken(PIOCommonUtils.optString(evdenorObj, "accountToken"));
        setGoogleProjectId(googleObj.getString("projectId"));
        setConversionUrl(PIOCommonUtils.optString(evdenorObj, "conversionUrl"));
        setRIAppId(PIOCommonUtils.optString(evdenorObj, "riAppId"));
        // The JSON key is "account" while the field is accountName, and asJsonStr writes back
        // under "account".
        setAccountName(PIOCommonUtils.optString(evdenorObj, "account"));
        setApiHost(PIOCommonUtils.optString(evdenorObj, "apiHost"));
        setGlobalRoutingUrl(PIOCommonUtils.optString(evdenorObj, "globalRoutingUrl"));
    }

    String getApiKey() {
        return apiKey;
    }

    void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    String getApiHost() {
        return apiHost;
    }

    void setApiHost(String apiHost) { this.apiHost = apiHost; }

    String getAccountToken() {
        return accountToken;
    }

    void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    String getAccountName() {
        return accountName;
    }

    void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    String getConversionUrl() {
        return conversionUrl;
    }

    void setConversionUrl(String conversionUrl) {
        this.conversionUrl = conversionUrl;
    }

    String getRIAppId() {
        return riAppId;
    }

    void setRIAppId(String riAppId) {
        this.riAppId = riAppId;
    }

    String getGoogleProjectId() {
        return googleProjectId;
    }

    void setGoogleProjectId(String googleProjectId) {
        this.googleProjectId = googleProjectId;
    }

    String getGlobalRoutingUrl() {
        return globalRoutingUrl;
    }

    void setGlobalRoutingUrl(String globalRoutingUrl) {
        this.globalRoutingUrl = globalRoutingUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(apiKey);
        parcel.writeString(apiHost);
        parcel.writeString(accountToken);
        parcel.writeString(accountName);
        parcel.writeString(conversionUrl);
        parcel.writeString(riAppId);
        parcel.writeString(googleProjectId);
        parcel.writeString(globalRoutingUrl);
    }

    String asJsonStr()
    {
        try
        {
            JSONObject jObjConfig = new JSONObject();
            JSONObject evdenor = new JSONObject();
            JSONObject google = new JSONObject();

            // putOpt skips null values, so unset fields are left out of the output rather than
            // written as JSON null.
            evdenor.putOpt("apiKey", getApiKey());
            evdenor.putOpt("accountToken", getAccountToken());
            evdenor.putOpt("conversionUrl", getConversionUrl());
            evdenor.putOpt("riAppId", getRIAppId());
            evdenor.putOpt("account", getAccountName());
            evdenor.putOpt("apiHost", getApiHost());
            evdenor.putOpt("globalRoutingUrl", getGlobalRoutingUrl());
            google.putOpt("projectId", getGoogleProjectId());

            jObjConfig.put("evdenor", evdenor);
            jObjConfig.put("google", google);

            return jObjConfig.toString();
        }
        catch (Exception e)
        {
            PIOLogger.v("PIOConf aJS " + e.getMessage());
        }

        // Reached only if building the JSON threw; the message is logged and callers receive null
        // instead of a string.
        return null;
    }

    @Override
    public String toString()
    {
        // A null token or key shows as the text "null"; for example, with only the key set this
        // gives "null | " followed by the key.
        return getAccountToken() + " | " + getApiKey();
    }
}
