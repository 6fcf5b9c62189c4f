package com.evdenor.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts MockWebServer on the port that the shipped config's apiHost names, and waits for what
 * comes back on the main looper.
 */
final class TestServer {

    private TestServer() {
    }

    static MockWebServer start() throws Exception {
        // Relative path, so the tests must run with the module directory as working directory.
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/evdenor_config.json")),
                StandardCharsets.UTF_8);
        MockWebServer server = new MockWebServer();
        // Binding fails if another process holds that port.
        server.start(HttpUrl.get(new PIOConfiguration(config).getApiHost()).port());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds; each idle runs callbacks posted to the main
        // looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
