/*
 * Captures exceptions raised in the SDK as JSON files on device storage and uploads them together
 * when the app is opened. handleException builds one payload per exception from the stack trace, a
 * random id and device context gathered from the registered context providers, and writes it to
 * its own ".piotrace" file, keeping at most ten such files. When an app-open event arrives after
 * configuration is done, sendCrashLog reads every trace file, wraps them with device identity
 * fields into one report and hands it to the crash log request manager. A success callback from
 * that manager deletes the trace files. The enabled flag is kept in persistent storage, defaults
 * to true, and turning it off also deletes stored traces.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the exceptions raised in the SDK.
 * The responsibility of this class includes,
 * collect context
 * collect stack trace of exception occurred
 * persist the contents in to a file
 * send the payload to the server
 * delete the file if server responds successfully.
 */
final class PIOCrashLogManager
        implements PIOCompletionListener, PIOEventManager.PIOEventListener {

    /**
     * Matches the suffix that handleException gives every file it writes, so counting, reading and
     * deleting all see the same set of trace files.
     */
    private static final FilenameFilter STACK_TRACE_FILE_FILTER = (dir, name) ->
            name.endsWith(".piotrace");
    private static PIOCrashLogManager INSTANCE;
    /**
     * Static and weak so the manager does not keep the context alive; it is set in the constructor
     * and handed to every persistence call.
     */
    private static WeakReference<Context> weakContext;
    private EvdeNorPersistenceManager mPersistenceManager;
    private List<PIOContextProviderListener> mContextProviders;
    private PIOCrashLogRequestManager mCrashLogRequestManager;
    /**
     * Reused map that populateCrashLogData clears and refills before each handleException and
     * sendCrashLog; it stays null until the first of these runs.
     */
    private Map<String, String> mDeviceContext;

    /**
     * The weak context is set before registerContextProviders runs, because that method adds no
     * provider while it is null. Registering as completion listener and event listener is what
     * routes upload results to onSuccess or onFailure and app-open events to onEventTracked.
     */
    private PIOCrashLogManager(Context context) {
        mPersistenceManager = new EvdeNorPersistenceManager(context);
        weakContext = new WeakReference<>(context);
        mContextProviders = new CopyOnWriteArrayList<>();
        registerContextProviders();
        mCrashLogRequestManager = PIOCrashLogRequestManager.getInstance();
        mCrashLogRequestManager.init(context);
        mCrashLogRequestManager.registerCompletionListener(this);
        PIOEventManager.INSTANCE.registerEventListener(this);
    }

    /**
     * The context is used only on the first call, which builds and wires the instance; later calls
     * return that same instance and ignore the argument.
     */
    static PIOCrashLogManager getInstance(Context context) {
        if (null == INSTANCE) {
            INSTANCE = new PIOCrashLogManager(context);
        }
        return INSTANCE;
    }

    private void registerContextProviders() {
        if (weakContext == null) {
            PIOLogger.w("PIOCLM rCP Context missing.. call init");
            return;
        }

        // The device profiler is the only provider registered, so all crash context comes from it.
        mContextProviders.add(PIODeviceProfiler.INSTANCE);
    }

    /**
     * Flag that indicates if crash logging is enabled or not
     * @return True for enabled or false to disable
     */
    boolean isCrashLoggingEnabled() {
        // With no stored value the flag reads as true, so crash logging is on until
        // setCrashLoggingEnabled(false) is called.
        return mPersistenceManager.getBoolean(
                "crashLoggingEnabled",
                true);
    }

    /**
     * Update the crash logging feature
     * @param enabled True to enable the crash logging feature or false to disable
     */
    void setCrashLoggingEnabled(boolean enabled) {
        mPersistenceManager.putBoolean(
                "crashLoggingEnabled",
                enabled);

        // delete any existing stacktraces
        if (!enabled) {
            // Deleting stored traces here means files captured before disabling are not uploaded
            // if logging is later turned back on.
            deleteCrashLogs();
        }
    }

    /**
     * Exception handling functionality. Sequence of steps involved,
     * <ul><li>collect device context information</li></ul>
     * <ul><li>get the stack information from the exception</li></ul>
     * <ul><li>create a file with the stack trace information</li></ul>
     * <ul><li>write contents</li></ul>
     *
     * @param e exception
     */
    void handleException(Exception e, Thread thread) {
        // While disabled, only the exception message is logged and nothing is written to storage.
        if (!isCrashLoggingEnabled()) {
            PIOLogger.d("PIOCLM hE Crash logging feature disabled.");
            PIOLogger.d("PIOCLM hE Exception: " + e.getMessage());
            return;
        }

        if (weakContext == null) {
            PIOLogger.d("PIOCLM hE Call init first.");
            return;
        }

        // do not write more than the max limit to avoid over writing
        if (getCrashLogFileCount() >= 10) {
            // Once ten trace files exist the new exception is printed to standard error and not
            // stored; for example, with ten files on disk the eleventh exception is dropped until
            // a successful upload deletes them.
            PIOLogger.v("PIOCLM hE Max file limit reached. Ignoring the exception.");
            e.printStackTrace();
            return;
        }

        // collect standard information
        StringWriter writer = new StringWriter();
        PrintWriter pWriter = new PrintWriter(writer);
        // The full trace text, including causes, is written into the StringWriter and read back as
        // one string below.
        e.printStackTrace(pWriter);
        // The same random id is the crashId inside the payload and the stem of the file name,
        // giving each exception its own file.
        String id = UUID.randomUUID().toString();
        String traceData = writer.toString();

        JSONObject payload = new JSONObject();

        // collect information from the context providers
        populateCrashLogData();

        try {
            payload.put("crashId", id);
            payload.put("stackTrace", traceData);
            payload.put("sdkVer", EvdeNorManager.getLibVersion());

            // Each context value is added only when the provider supplied that key; the two
            // disk-space values are stored as JSON numbers, so their strings are parsed with
            // Integer.parseInt.
            if (null != mDeviceContext) {
                if (mDeviceContext.containsKey("appVer")) {
                    payload.put("appVer",
                            mDeviceContext.get("appVer"));
                }

                if (mDeviceContext.containsKey("osVer")) {
                    payload.put("osVer",
                            mDeviceContext.get("osVer"));
                }

                if (mDeviceContext.containsKey("freeDiskSpace")) {
                    payload.put("freeDiskSpace",
                            Integer.parseInt(mDeviceContext.get("freeDiskSpace")));
                }

                if (mDeviceContext.containsKey("availableDiskSpace")) {
                    payload.put("availableDiskSpace",
                            Integer.parseInt(mDeviceContext.get("availableDiskSpace")));
                }
            }
        } catch (JSONException ex) {
            // A JSON error is only logged; the payload built so far is still written to the file
            // below.
            PIOLogger.v("PIOCLM hE " + ex.getMessage());
        }

        // Appending ".piotrace" to the id is what lets STACK_TRACE_FILE_FILTER find this file
        // later.
        boolean written = mPersistenceManager.writeToFile(weakContext, id +
                ".piotrace", payload.toString());

        PIOLogger.v("PIOCLM hE result: " + written);
    }

    /**
     * Providers are merged in list order, so a key given by a later provider overwrites an earlier
     * one; providers returning null are skipped, and the map is never null after this returns.
     */
    private void populateCrashLogData() {
        PIOLogger.v("PIOCLM pCLD");
        if (null != mDeviceContext) {
            mDeviceContext.clear();
        }
        else {
            mDeviceContext = new HashMap<>();
        }

        PIOLogger.v("PIOCLM pCD dumping contexts..");
        for (PIOContextProviderListener providerInstance : mContextProviders) {
            Map<String, String> devCtxMap = providerInstance
                    .provideContext(PIOContextType.CRASH_REPORT);
            if (null != devCtxMap) {
                PIOCommonUtils.dumpMap(devCtxMap);
                mDeviceContext.putAll(devCtxMap);
            }
        }
    }

    /**
     * Each file is deleted on its own; a failed or throwing delete is logged and the loop moves on
     * to the next file.
     */
    private void deleteCrashLogs() {
        String[] fileNames = mPersistenceManager.findFilesWithExtension(weakContext,
                STACK_TRACE_FILE_FILTER);

        if ((fileNames != null) && (fileNames.length > 0)) {
            PIOLogger.d("PIOCLM dCL Found " + fileNames.length + " stacktrace(s)");

            for (String fileName : fileNames) {
                try {
                    if(null != weakContext) {
                        PIOLogger.d("PIOCLM dCL Delete file: " + fileName);
                        boolean result = mPersistenceManager.deleteFile(weakContext, fileName);
                        if (result) {
                            PIOLogger.v("PIOCLM dCL " + fileName + " deleted successfully");
                        } else {
                            PIOLogger.v("PIOCLM dCL Failed to delete file: " + fileName);
                        }
                    }
                } catch (Exception ex) {
                    PIOLogger.v("PIOCLM dCL Failed to delete file: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns the text of each non-empty trace file, one JSON object string per stored exception,
     * and an empty list when none are found.
     */
    private List<String> getStackTraces() {
        List<String> crashLogList = new ArrayList<>();

        String[] fileNames = mPersistenceManager.findFilesWithExtension(weakContext,
                STACK_TRACE_FILE_FILTER);

        if (fileNames != null) {
            String fileData;
            for (String fileName : fileNames) {
                fileData = mPersistenceManager.readFromFile(weakContext, fileName);
                if (!TextUtils.isEmpty(fileData)) {
                    crashLogList.add(fileData);
                }
                else {
                    PIOLogger.v("PIOCLM gST file: " + fileName + " is empty");
                }
            }
        }

        return crashLogList;
    }

    /**
     * The report has jailbroken-rooted, deviceId and model at the top level and a crashLogs array
     * holding each stored trace object. If no trace files exist nothing is sent.
     */
    private void sendCrashLog() {
        if (!isCrashLoggingEnabled()) {
            PIOLogger.d("PIOCLM sCL Crash logging feature disabled");
            return;
        }

        JSONObject payload = new JSONObject();
        populateCrashLogData();

        if (mDeviceContext == null) {
            PIOLogger.v("PIOCLM sCL no context provided");
            return;
        }

        // add the context as a separate object
        try {
            // Boolean.parseBoolean gives false for a missing value or any text other than "true"
            // in any case; putOpt leaves out the deviceId and model keys when their values are
            // null.
            payload.putOpt("jailbroken-rooted",
                    Boolean.parseBoolean(mDeviceContext.get("jailbroken-rooted")));
            payload.putOpt("deviceId", mDeviceContext.get("deviceId"));
            payload.putOpt("model", mDeviceContext.get("model"));

            JSONArray crashLogs = new JSONArray();

            List<String> traces = getStackTraces();
            if ((null == traces) || traces.isEmpty()) {
                PIOLogger.v("PIOCLM sCL No stacktraces found.");
                // nothing to send.. so return back
                return;
            }
            else {
                for (String eachTrace : traces) {
                    // Each file's text is parsed back into a JSONObject so the array holds
                    // objects, not quoted strings; a file that does not parse stops the loop, and
                    // the report then goes out without crashLogs.
                    JSONObject trace = new JSONObject(eachTrace);
                    crashLogs.put(trace);
                }
            }

            // form the complete report
            payload.put("crashLogs", crashLogs);
        } catch (JSONException ex) {
            PIOLogger.v("PIOCLM sCL Error building JSON: " + ex.getMessage());
        }

        mCrashLogRequestManager.sendCrashLog(payload.toString());
    }

    private int getCrashLogFileCount() {
        String[] fileNames = mPersistenceManager.findFilesWithExtension(weakContext,
                STACK_TRACE_FILE_FILTER);
        // A null lookup result counts as zero files.
        return (null != fileNames) ? fileNames.length : 0;
    }

    @Override
    public void onSuccess(String message) {
        PIOLogger.d("PIOCLM oS " + message);
        // A 200 or 202 reply means the batch was accepted, so every trace file is removed, which
        // also frees room under the ten-file limit.
        deleteCrashLogs();
    }

    @Override
    public void onFailure(String message) {
        // Trace files are kept on failure, so the next app-open event sends them again.
        PIOLogger.d("PIOCLM oF " + message);
    }

    @Override
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v("PIOCLM oET " + event);
        // Nothing is sent before configuration is done, since the request URL comes from the
        // configuration manager.
        if (PIOConfigurationManager.INSTANCE.isConfigured()) {

            if (null != event) {
                // if app is launch then attempt to send all pending crash reports
                switch (event.getEventName()) {
                // Only these three app-open event names trigger an upload; every other event is
                // ignored.
                case "$PushAppOpen":
                case "$ExplicitAppOpen":
                case "$DeepLinkAppOpen":
                    sendCrashLog();
                    break;

                default:
                    break;

                }
            }
        }
    }
}
