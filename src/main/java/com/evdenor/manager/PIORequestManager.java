/*
 * Subclasses implement the URL, response and connectivity hooks. The base copies the request
 * parameters, runs the HTTP call on a shared cached thread pool and posts the result to the main
 * looper, so onResponse always runs on the main thread. init registers at most one connectivity
 * receiver per instance on the application context. Request failures never throw to the caller;
 * they come back as a response with code -1 and the exception text as the body.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the SDK's request managers. send performs one HTTP request off the main thread and
 * hands the reply to onResponse on the main thread; init also passes connectivity changes on.
 * <p>Request keys: httpRequestUrl, httpRequestType (GET or POST), httpRequestHeaderAccept,
 * httpRequestContentType, payload (the POST body) and httpRequestExtraData, which comes back as
 * the response's extra.</p>
 */
abstract class PIORequestManager {

    /**
     * Shared by every subclass instance. The cached pool starts threads as needed and reuses idle
     * ones, so concurrent requests do not queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected Context mContext;
    /**
     * Non-null after the first init with a context, so a second init on the same instance only
     * updates mContext.
     */
    private BroadcastReceiver mConnectivityReceiver;

    void init(Context context) {
        mContext = context;
        // A null context sets mContext to null and registers no receiver.
        if (mConnectivityReceiver == null && context != null) {
            mConnectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    ConnectivityManager manager = (ConnectivityManager) receiverContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A missing ConnectivityManager or no active network is reported as
                    // disconnected.
                    NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
                    onConnectivityChanged(networkInfo != null && networkInfo.isConnected());
                }
            };
            context.getApplicationContext().registerReceiver(mConnectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    protected abstract String getRequestUrl();

    public abstract void onResponse(PIOInternalResponse response);

    public abstract void onConnectivityChanged(boolean isConnected);

    void send(Map<String, String> requestParams) {
        // The copy is taken on the caller's thread, so later edits to the caller's map do not
        // reach the request.
        final Map<String, String> params = new HashMap<>(requestParams);
        // Each call binds its own handler to the main looper, so send may be called from any
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final PIOInternalResponse response = perform(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResponse(response);
                    }
                });
            }
        });
    }

    private PIOInternalResponse perform(Map<String, String> params) {
        PIOInternalResponse response = new PIOInternalResponse();
        // The extra is set before anything can fail, so it reaches onResponse on errors too.
        response.setExtra(params.get("httpRequestExtraData"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params.get("httpRequestUrl")).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // A missing or empty type falls back to GET; for example, httpRequestType "" sends a
            // GET.
            String method = TextUtils.isEmpty(params.get("httpRequestType")) ? "GET" : params.get("httpRequestType");
            connection.setRequestMethod(method);
            // Accept and Content-Type are set only when their keys are present in the map.
            if (params.containsKey("httpRequestHeaderAccept")) {
                connection.setRequestProperty("Accept", params.get("httpRequestHeaderAccept"));
            }
            if (params.containsKey("httpRequestContentType")) {
                connection.setRequestProperty("Content-Type", params.get("httpRequestContentType"));
            }
            // A body is written only for POST, matched case-insensitively. A null payload sends an
            // empty body.
            if ("POST".equalsIgnoreCase(method)) {
                String payload = params.get("payload");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8));
                }
            }
            response.setResponseCode(connection.getResponseCode());
            response.setContentType(connection.getContentType());
            // Codes of 400 and above are read from the error stream, which may be null and then
            // gives a null body; a 404 with a page gives code 404 and that page's text.
            InputStream in = response.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.setResponse(read(in));
        } catch (IOException | RuntimeException e) {
            PIOLogger.v("PIORM s " + e.getMessage());
            // -1 marks that no reply arrived; the body then holds the exception text instead of
            // server data.
            response.setResponseCode(-1);
            response.setResponse(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it; null for no stream.
     */
    static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        // try-with-resources closes the caller's stream even when a read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}
