/*
 * Covers two separate points. A configuration built from JSON must give back the same string from
 * asJsonStr, both directly and after a round trip through a Parcel, and parsing must throw
 * JSONException when apiKey is missing. Separately, an SDK whose EvdeNorManager was never started
 * must send no request and call no listener, even on a connectivity change.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The configuration's JSON and Parcel forms, and an SDK whose configuration never loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class EvdeNorConfigTest {

    @Test
    public void configSurvivesJsonAndParcelAndNeedsApiKey() throws Exception {
        String json = "{\"evdenor\":{\"apiKey\":\"K1_x\",\"accountToken\":\"t\",\"conversionUrl\":\"c\","
                + "\"riAppId\":\"r\",\"account\":\"a\",\"apiHost\":\"h\",\"globalRoutingUrl\":\"g\"},"
                + "\"google\":{\"projectId\":\"p\"}}";
        PIOConfiguration config = new PIOConfiguration(json);
        // Exact string equality, so both key order and values must survive.
        assertEquals(json, config.asJsonStr());
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise CREATOR would start at the end of the
        // written data.
        parcel.setDataPosition(0);
        assertEquals(json, PIOConfiguration.CREATOR.createFromParcel(parcel).asJsonStr());
        try {
            // Removing only the apiKey pair, comma included, keeps the JSON valid, so the
            // exception can come only from the missing key.
            new PIOConfiguration(json.replace("\"apiKey\":\"K1_x\",", ""));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void unconfiguredSdkSendsNoConfigRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = TestServer.start();
        // Only the request manager is initialized here; EvdeNorManager.getInstance is never
        // called.
        PIOConfigurationRequestManager manager = PIOConfigurationRequestManager.getInstance();
        manager.init(app);
        manager.registerCompletionListener(new PIORequestCompletionListener() {
            @Override
            public void onSuccess(PIOInternalResponse response) {
                fail();
            }

            @Override
            public void onFailure(PIOInternalResponse response) {
                fail(response.getResponse());
            }
        });
        // Both the direct fetch and the connectivity broadcast are possible triggers; a request or
        // any listener call fails the test.
        manager.fetchConfig("dev", "user");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The looper is drained before the check so the broadcast is delivered, and again after it
        // so late posted work runs and could still reach the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        server.shutdown();
    }
}
