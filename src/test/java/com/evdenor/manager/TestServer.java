package com.evdenor.manager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts MockWebServer on the port that the shipped config's apiHost names.
 */
final class TestServer {

    private TestServer() {
    }

    static MockWebServer start() throws Exception {
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/evdenor_config.json")),
                StandardCharsets.UTF_8);
        MockWebServer server = new MockWebServer();
        server.start(HttpUrl.get(new PIOConfiguration(config).getApiHost()).port());
        return server;
    }
}
