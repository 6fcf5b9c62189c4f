package com.evdenor.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Static helpers shared by the SDK: JSON, dates, URIs, query strings and logging.
 */
final class PIOCommonUtils {

    private PIOCommonUtils() {
    }

    /**
     * Null for a null object, a missing key or a JSON null; otherwise the value as a string.
     */
    static String optString(JSONObject json, String key) {
        // The isNull check keeps a JSON null from coming back as text.
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    static void dumpMap(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                PIOLogger.v("PIOCU dM " + entry.getKey() + " = " + entry.getValue());
            }
        }
    }

    static void dumpIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        PIOLogger.v("PIOCU dI action: " + intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                PIOLogger.v("PIOCU dI " + key + " = " + extras.get(key));
            }
        }
    }

    /**
     * Logs a long text in pieces of 1000 characters.
     */
    static void printToLog(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Logcat cuts long lines. For example, 2500 characters log as 1000, 1000 and 500.
            for (int i = 0; i < text.length(); i += 1000) {
                PIOLogger.v(text.substring(i, Math.min(text.length(), i + 1000)));
            }
        }
    }

    /**
     * True when the app carries Firebase Messaging.
     */
    static boolean hasFCM() {
        try {
            // Looked up by name so the SDK has no compile-time dependency on Firebase.
            Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The explicit form of an implicit service intent when exactly one service resolves it,
     * else null.
     */
    static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Zero matches or several matches both give null rather than a guess.
        if (services == null || services.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = services.get(0);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.serviceInfo.packageName,
                serviceInfo.serviceInfo.name));
        return explicitIntent;
    }

    /**
     * Parses a date. A pattern ending in ZZZZZ reads an ISO 8601 offset such as +03:00 or Z, on
     * every platform the SDK runs on.
     */
    static Date getDate(String date, String pattern) throws ParseException {
        if (date == null) {
            // Thrown for null so callers handle a single exception type.
            throw new ParseException("No date", 0);
        }
        if (pattern.endsWith("ZZZZZ")) {
            // SimpleDateFormat's Z reads only offsets like +0300. So Z becomes +0000, and +03:00
            // becomes +0300.
            date = date.replaceAll("Z$", "+0000").replaceAll("([+-]\\d{2}):(\\d{2})$", "$1$2");
        }
        return newFormat(pattern).parse(date);
    }

    static String getDateAsString(Date date, String pattern) {
        return format(newFormat(pattern), date, pattern);
    }

    static String getDateAsUTCString(Date date, String pattern) {
        SimpleDateFormat dateFormat = newFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format(dateFormat, date, pattern);
    }

    static String getCurrentDateStr(String pattern) {
        return getDateAsString(new Date(), pattern);
    }

    static String getCurrentDateAsISO8601Str() {
        return getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    private static SimpleDateFormat newFormat(String pattern) {
        // A new format on every call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat(pattern.replace("ZZZZZ", "Z"), Locale.US);
    }

    private static String format(SimpleDateFormat dateFormat, Date date, String pattern) {
        String formatted = dateFormat.format(date);
        if (pattern.endsWith("ZZZZZ")) {
            // Puts the colon back: +0300 becomes +03:00.
            formatted = formatted.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2");
        }
        return formatted;
    }

    /**
     * The time from start to end in the given unit; 0 when either is missing.
     */
    static long getDateInterval(Date start, Date end, TimeUnit unit) {
        if (start == null || end == null) {
            return 0;
        }
        // The result is negative when end is before start, and it truncates. For example, 90,000
        // ms in MINUTES gives 1.
        return unit.convert(end.getTime() - start.getTime(), TimeUnit.MILLISECONDS);
    }

    static int compareTimestamp(Date first, Date second) {
        // Negative, zero or positive. A null date throws.
        return first.compareTo(second);
    }

    /**
     * The value of one query parameter of the URI, or null.
     */
    static String findKVPairInUri(Uri uri, String key, Context context) {
        if (uri == null || key == null) {
            return null;
        }
        try {
            // Opaque URIs such as mailto: throw here, so they give null.
            return uri.getQueryParameter(key);
        } catch (UnsupportedOperationException e) {
            PIOLogger.v("PIOCU fKVPIU " + e.getMessage());
            return null;
        }
    }

    /**
     * The app id of a scheme such as "pio-abc123", or null for another scheme.
     */
    static String getSchemeAppId(String scheme) {
        // The prefix check is case-sensitive, unlike the one in isValidActionUrl.
        if (scheme != null && scheme.startsWith("pio-")) {
            return scheme.substring(4);
        }
        return null;
    }

    /**
     * The API key up to its first "_".
     */
    static String getAppIdFromApiKey(String apiKey) {
        if (apiKey == null) {
            return null;
        }
        int index = apiKey.indexOf('_');
        // "abc_def" gives "abc". A key with no "_" is returned whole.
        return index < 0 ? apiKey : apiKey.substring(0, index);
    }

    /**
     * True when the URI's scheme is "pio-" and the configured API key's app id.
     */
    static boolean isValidActionUrl(Context context, Uri uri) {
        String appId = getAppIdFromApiKey(PIOConfigurationManager.INSTANCE.getApiKey());
        // False while no API key is configured.
        return uri != null && !TextUtils.isEmpty(appId) && ("pio-" + appId).equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Backoff before a retry in milliseconds: 1000 for the first, doubling with each one.
     */
    static long getWaitTime(int retryCount) {
        // 1 gives 1000 and 3 gives 4000. A negative count gives 500. The shift is capped at 16, so
        // the wait never exceeds 32,768,000 ms.
        return 500L << Math.min(Math.max(retryCount, 0), 16);
    }

    /**
     * "key=value" pairs joined by "&", encoded as UTF-8 when asked; a null value is empty.
     */
    static String mapToUrlQueryString(Map<String, String> map, boolean encode) {
        StringBuilder query = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // With encoding, {a: "x y", b: null} gives "a=x+y&b=". Pair order follows the
                // map's iteration order.
                String value = entry.getValue() == null ? "" : entry.getValue();
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode ? encode(entry.getKey()) : entry.getKey()).append('=')
                        .append(encode ? encode(value) : value);
            }
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the fallback is never taken.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    static String toCSV(String[] values) {
        return TextUtils.join(",", values);
    }

    static String[] csvToArray(String csv) {
        // The limit of -1 keeps trailing empty values: "a,," gives ["a", "", ""].
        return csv == null ? null : csv.split(",", -1);
    }
}
