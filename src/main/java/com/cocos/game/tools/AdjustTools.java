/*
 * Wraps the Adjust SDK and the Play install referrer service behind static methods, keeping their
 * results in volatile static caches that the JSON getters read. init stores an application context
 * and loads the saved referrer JSON from SharedPreferences. On the first call only, it also starts
 * Adjust from manifest meta-data and launches the async refreshes of referrer, adid and
 * attribution. SDK callbacks overwrite the caches later, so getDeviceInfoJson and
 * getAdjustInfoJson return whatever has arrived so far. trackEvent maps a flat JSON object of
 * parameters onto an AdjustEvent, and most entry points catch Throwable and log it instead of
 * throwing to the caller.
 */
package com.cocos.game.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one set of caches and one
 * initialization flag.
 */
public class AdjustTools {

    private static final String TAG = "AdjustTools";

    /**
     * SharedPreferences file that holds the referrer JSON across launches, opened in private mode
     * by the load, save and clear methods.
     */
    private static final String SP_NAME = "adjust_tools_cache";
    /**
     * Key for the persisted referrer JSON, written by saveInstallReferrerCache, read at init and
     * removed by clearInstallReferrerCache.
     */
    private static final String KEY_REFERRER_JSON = "install_referrer_json";

    /**
     * Manifest meta-data key for the app token; if it is missing or empty, initAdjust returns
     * without starting the SDK.
     */
    private static final String META_ADJUST_APP_TOKEN = "ADJUST_APP_TOKEN";
    /**
     * Manifest meta-data key for the environment; only the value "sandbox" (any case) selects
     * sandbox, and anything else selects production.
     */
    private static final String META_ADJUST_ENV = "ADJUST_ENV";

    /**
     * Keys that trackEvent passes to dedicated AdjustEvent setters; they are left out of the
     * callback parameters so the same value is not also sent as a generic parameter.
     */
    private static final Set<String> IGNORE_SET = new HashSet<String>() {
        {
            add("callbackId");
            add("orderId");
            add("deduplicationId");
            add("revenue");
            add("amount");
            add("currency");
            add("purchaseToken");
            add("productId");
        }
    };

    /**
     * Flips to true once, in init, before initAdjust runs; trackEvent, onResume and onPause do
     * nothing until it is set.
     */
    private static final AtomicBoolean isInit = new AtomicBoolean(false);

    /**
     * Set on every init call, including repeated ones; every method that needs a context returns
     * early while it is null.
     */
    private static Context appContext;

    /**
     * Empty means no referrer is known yet, which makes fetchInstallReferrer(false) query the
     * service; volatile so that a write on any thread is seen by later reads.
     */
    private static volatile String cachedInstallReferrerJson = "";
    /**
     * Adjust device id, filled asynchronously by fetchAdjustAdid; it stays empty until that
     * callback arrives.
     */
    private static volatile String cachedAdjustAdid = "";
    /**
     * Written by both the attribution-changed listener and fetchAdjustAttributionWithTimeout, so
     * whichever callback runs last wins.
     */
    private static volatile JSONObject cachedAdjustAttrJson = new JSONObject();

    // ====================================================================
    // 基础判空工具
    // ====================================================================

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isBlank(String s) {
        // Whitespace-only input counts as blank, so "  " is blank but "0" is not.
        return s == null || s.trim().isBlank();
    }

    private static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String safeString(String s) {
        return s == null ? "" : s;
    }

    // ====================================================================
    // 生命周期
    // ====================================================================

    public static void init(Context context) {
        // A null context leaves all state untouched, including the initialization flag, so a later
        // call with a real context can still initialize.
        if (context == null) {
            Log.e(TAG, "init failed: context is null");
            return;
        }

        // An Activity is swapped for its application context so that the static field does not
        // keep the Activity alive.
        if (context instanceof Activity) {
            appContext = context.getApplicationContext();
        } else {
            appContext = context;
        }

        // Runs before the once-only check, so every init call reloads the cache from disk; it must
        // come before refreshAsync because a non-empty cache makes the referrer fetch return
        // early.
        loadInstallReferrerCache();

        // compareAndSet lets exactly one caller through, even if init is called concurrently;
        // later calls only refresh the context and the cache.
        if (!isInit.compareAndSet(false, true)) {
            Log.d(TAG, "init ignored: already initialized");
            return;
        }

        // The SDK has to be started before refreshAsync, because the adid and attribution queries
        // go through Adjust.
        initAdjust();
        refreshAsync();
    }

    public static void onResume() {
        try {
            // Before init these lifecycle hooks are no-ops; any error from the SDK is logged and
            // not rethrown.
            if (isInit.get()) {
                Adjust.onResume();
            }
        } catch (Throwable e) {
            Log.e(TAG, "onResume error: " + e);
        }
    }

    public static void onPause() {
        try {
            if (isInit.get()) {
                Adjust.onPause();
            }
        } catch (Throwable e) {
            Log.e(TAG, "onPause error: " + e);
        }
    }

    // ====================================================================
    // 初始化 Adjust
    // ====================================================================

    public static void initAdjust() {
        // Depends on appContext, so calling this public method before init only logs an error.
        if (appContext == null) {
            Log.e(TAG, "initAdjust failed: appContext is null");
            return;
        }

        try {
            String appToken = getMetaDataString(META_ADJUST_APP_TOKEN);
            // The token is read from manifest meta-data; without it the SDK is never started,
            // while the initialization flag is already true.
            if (isEmpty(appToken)) {
                Log.e(TAG, "initAdjust failed: ADJUST_APP_TOKEN is empty");
                return;
            }

            String environment = getAdjustEnv();

            AdjustConfig config = new AdjustConfig(appContext, appToken, environment);

            // Debuggable builds get verbose SDK logging, and all other builds have SDK logging
            // suppressed.
            if (isDebuggable(appContext)) {
                config.setLogLevel(LogLevel.VERBOSE);
            } else {
                config.setLogLevel(LogLevel.SUPPRESS);
            }

            // These four listeners only log the SDK's message; nullToEmpty keeps a null message
            // from printing as "null".
            config.setOnSessionTrackingSucceededListener((AdjustSessionSuccess success) -> {
                Log.i(TAG, "adjustSessionSuccess " + nullToEmpty(success.message));
            });

            config.setOnSessionTrackingFailedListener((AdjustSessionFailure failure) -> {
                Log.e(TAG, "adjustSessionFailure " + nullToEmpty(failure.message));
            });

            config.setOnEventTrackingSucceededListener((AdjustEventSuccess success) -> {
                Log.i(TAG, "adjustEventSuccess " + nullToEmpty(success.message));
            });

            config.setOnEventTrackingFailedListener((AdjustEventFailure failure) -> {
                Log.e(TAG, "adjustEventFailure " + nullToEmpty(failure.message));
            });

            // Replaces the cached attribution every time Adjust reports a change, so later JSON
            // getters see the newest values.
            config.setOnAttributionChangedListener((AdjustAttribution attribution) -> {
                try {
                    cachedAdjustAttrJson = attributionToJson(attribution);
                    Log.d(TAG, "onAttributionChanged = " + cachedAdjustAttrJson);
                } catch (Throwable e) {
                    Log.e(TAG, "onAttributionChanged error: " + e);
                }
            });

            // The listeners are set on the config before it is passed here, so they are in place
            // when the SDK starts.
            Adjust.initSdk(config);
            Log.d(TAG, "Adjust.initSdk done, env=" + environment);
        } catch (Throwable e) {
            Log.e(TAG, "initAdjust error: " + e);
        }
    }

    // ====================================================================
    // 统一异步刷新 referrer / adid / attribution
    // ====================================================================

    public static void refreshAsync() {
        // Starts three independent async requests and returns at once; the results land in the
        // caches later. The referrer request reuses the cache, and attribution waits at most 3000
        // ms.
        fetchInstallReferrer(false);
        fetchAdjustAdid();
        fetchAdjustAttributionWithTimeout(3000);
    }

    // ====================================================================
    // Adjust 事件埋点
    // ====================================================================

    public static void trackEvent(String eventToken, String paramsJson) {
        try {
            // Events sent before init are dropped with a warning rather than queued.
            if (!isInit.get()) {
                Log.w(TAG, "trackEvent ignored: sdk not initialized");
                return;
            }

            if (isBlank(eventToken)) {
                Log.w(TAG, "trackEvent ignored: empty token");
                return;
            }

            // A null parameter string is treated the same as an empty one, so the event is still
            // tracked with no parameters.
            if (paramsJson == null) {
                paramsJson = "";
            }

            Map<String, String> params = new HashMap<>();

            // The parameter string must be a JSON object. If parsing fails, the error is logged
            // and the event is still tracked with whatever keys were collected before the failure.
            if (isNotBlank(paramsJson)) {
                try {
                    JSONObject json = new JSONObject(paramsJson);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = json.opt(key);
                        // JSON null and blank values are skipped. Other values go through
                        // String.valueOf, so 9.99 becomes "9.99", true becomes "true" and a nested
                        // object becomes its JSON text.
                        if (value != null && value != JSONObject.NULL) {
                            String stringValue = String.valueOf(value);
                            if (isNotBlank(stringValue)) {
                                params.put(key, stringValue);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "parse params error " + e.getMessage());
                }
            }

            AdjustEvent event = new AdjustEvent(eventToken);
            // The dedicated setters below apply only when at least one parameter survived parsing.
            if (!params.isEmpty()) {
                String callbackId = params.get("callbackId");
                if (isNotBlank(callbackId)) {
                    event.setCallbackId(callbackId);
                }

                String orderId = params.get("orderId");
                if (isNotBlank(orderId)) {
                    event.setOrderId(orderId);
                }

                String deduplicationId = params.get("deduplicationId");
                if (isNotBlank(deduplicationId)) {
                    event.setDeduplicationId(deduplicationId);
                }

                String amount = params.get("amount");
                String revenue = params.get("revenue");
                String currency = params.get("currency");

                // Revenue needs a currency plus either revenue or amount, and revenue wins when
                // both are present. For example, {"amount":"4.99","currency":"USD"} gives
                // setRevenue(4.99, "USD"), while {"revenue":"2"} with no currency sets no revenue.
                if ((isNotBlank(revenue) || isNotBlank(amount)) && isNotBlank(currency)) {
                    try {
                        String finalRevenue = isNotBlank(revenue) ? revenue : amount;
                        event.setRevenue(Double.parseDouble(finalRevenue), currency);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "parse revenue error: " + revenue + " " + e.getMessage());
                    }
                }

                String purchaseToken = params.get("purchaseToken");
                if (isNotBlank(purchaseToken)) {
                    event.setPurchaseToken(purchaseToken);
                }

                String productId = params.get("productId");
                if (isNotBlank(productId)) {
                    event.setProductId(productId);
                }

                // Every key not in IGNORE_SET becomes a callback parameter. For example,
                // {"level":"3","orderId":"A1"} sets orderId through its setter and adds only
                // level=3 as a callback parameter.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();

                    if (IGNORE_SET.contains(key)) {
                        continue;
                    }

                    String value = entry.getValue();
                    if (value == null) {
                        continue;
                    }

                    event.addCallbackParameter(key, value);
                }
            }

            // The event is tracked even when no parameters were given.
            Adjust.trackEvent(event);
            Log.d(TAG, "trackEvent: " + eventToken);
        } catch (Throwable e) {
            Log.e(TAG, "trackEvent error", e);
        }
    }

    // ====================================================================
    // 设备信息 JSON
    // ====================================================================

    public static String getDeviceInfoJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Before init this returns an empty JSON object instead of a partly filled one.
            if (appContext == null) {
                return "{}";
            }

            PackageManager packageManager = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            // Any exception here or below stops the filling; the catch only logs, and the object
            // built so far is returned.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

            jsonObject.put("packageName", packageName);
            jsonObject.put("versionName", safeString(packageInfo.versionName));
            // On API 28 and later the long version code is used, and older releases fall back to
            // the int field.
            jsonObject.put(
                    "versionCode",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode()
                            : packageInfo.versionCode
            );

            jsonObject.put("brand", safeString(Build.BRAND));
            jsonObject.put("model", safeString(Build.MODEL));
            jsonObject.put("device", safeString(Build.DEVICE));
            jsonObject.put("manufacturer", safeString(Build.MANUFACTURER));
            jsonObject.put("product", safeString(Build.PRODUCT));
            jsonObject.put("hardware", safeString(Build.HARDWARE));
            jsonObject.put("board", safeString(Build.BOARD));
            jsonObject.put("abi", firstAbi());
            jsonObject.put("androidVersion", safeString(Build.VERSION.RELEASE));
            jsonObject.put("sdkInt", Build.VERSION.SDK_INT);

            DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
            jsonObject.put("screenWidth", displayMetrics.widthPixels);
            jsonObject.put("screenHeight", displayMetrics.heightPixels);
            jsonObject.put("density", displayMetrics.density);
            jsonObject.put("densityDpi", displayMetrics.densityDpi);

            Locale locale = Locale.getDefault();
            jsonObject.put("language", safeString(locale.getLanguage()));
            jsonObject.put("country", safeString(locale.getCountry()));
            jsonObject.put("locale", safeString(locale.toString()));
            jsonObject.put("timezone", safeString(TimeZone.getDefault().getID()));

            jsonObject.put("isEmulator", isEmulator());
            jsonObject.put("isDebug", isDebuggable(appContext));

            String installerPackageName = "";
            // A failed installer lookup leaves the field empty and does not abort the rest of the
            // JSON.
            try {
                installerPackageName = packageManager.getInstallerPackageName(packageName);
            } catch (Throwable ignored) {
            }
            jsonObject.put("installer", safeString(installerPackageName));

            // The cached referrer string is parsed back into an object, so it nests as JSON rather
            // than as a quoted string; an empty or malformed cache yields an empty object.
            jsonObject.put("installReferrerInfo", parseJsonOrEmpty(cachedInstallReferrerJson));

            // Same adid and attribution pair that getAdjustInfoJson returns; before the callbacks
            // arrive, adid is empty and attribution is an empty object.
            JSONObject adjustJson = new JSONObject();
            adjustJson.put("adid", safeString(cachedAdjustAdid));
            adjustJson.put("attribution", cachedAdjustAttrJson == null ? new JSONObject() : cachedAdjustAttrJson);
            jsonObject.put("adjust", adjustJson);
        } catch (Throwable e) {
            Log.e(TAG, "getDeviceInfoJson error: " + e);
        }

        return jsonObject.toString();
    }

    // ====================================================================
    // Adjust Adid / Attribution 独立查询
    // ====================================================================

    public static void fetchAdjustAdid() {
        try {
            // The adid arrives in a callback; a null adid is stored as an empty string.
            Adjust.getAdid(adid -> {
                cachedAdjustAdid = safeString(adid);
                Log.d(TAG, "Adjust adid = " + cachedAdjustAdid);
            });
        } catch (Throwable e) {
            Log.e(TAG, "fetchAdjustAdid error: " + e);
        }
    }

    public static void fetchAdjustAttributionWithTimeout(long timeoutMs) {
        try {
            if (appContext == null) {
                Log.e(TAG, "fetchAdjustAttributionWithTimeout failed: appContext is null");
                return;
            }

            // The SDK is asked for attribution for up to timeoutMs. A null result is only logged
            // and leaves the previous cache in place, while a non-null one replaces it.
            Adjust.getAttributionWithTimeout(appContext, timeoutMs, attribution -> {
                try {
                    if (attribution != null) {
                        cachedAdjustAttrJson = attributionToJson(attribution);
                        Log.d(TAG, "getAttributionWithTimeout = " + cachedAdjustAttrJson);
                    } else {
                        Log.d(TAG, "getAttributionWithTimeout = null");
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "attribution parse error: " + e);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "fetchAdjustAttributionWithTimeout error: " + e);
        }
    }

    /**
     * Builds a fresh snapshot from the caches on each call; the cached attribution object is
     * placed into it directly.
     */
    public static String getAdjustInfoJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("adid", safeString(cachedAdjustAdid));
            jsonObject.put("attribution", cachedAdjustAttrJson == null ? new JSONObject() : cachedAdjustAttrJson);
            return jsonObject.toString();
        } catch (Throwable e) {
            Log.e(TAG, "getAdjustInfoJson error: " + e);
        }
        return "{}";
    }

    /**
     * A null attribution yields an empty object, with no keys at all.
     */
    private static JSONObject attributionToJson(AdjustAttribution attribution) {
        JSONObject jsonObject = new JSONObject();
        if (attribution == null) {
            return jsonObject;
        }

        try {
            // putSafe writes JSON null for a missing value, so each of these keys is present even
            // when the SDK left it unset.
            putSafe(jsonObject, "trackerToken", attribution.trackerToken);
            putSafe(jsonObject, "trackerName", attribution.trackerName);
            putSafe(jsonObject, "network", attribution.network);
            putSafe(jsonObject, "campaign", attribution.campaign);
            putSafe(jsonObject, "adgroup", attribution.adgroup);
            putSafe(jsonObject, "creative", attribution.creative);
            putSafe(jsonObject, "clickLabel", attribution.clickLabel);
            putSafe(jsonObject, "costType", attribution.costType);
            putSafe(jsonObject, "costAmount", attribution.costAmount);
            putSafe(jsonObject, "costCurrency", attribution.costCurrency);
            putSafe(jsonObject, "jsonResponse", attribution.jsonResponse);

            // These fields are looked up by reflection; when the attribution class has no such
            // public field, the key is simply left out.
            putFieldIfExists(jsonObject, attribution, "fbInstallReferrer");
            putFieldIfExists(jsonObject, attribution, "isFirstLaunch");
        } catch (Throwable e) {
            Log.e(TAG, "attributionToJson error: " + e);
        }

        return jsonObject;
    }

    // ====================================================================
    // Install Referrer
    // ====================================================================

    public static void fetchInstallReferrer() {
        // The no-argument form keeps any cached referrer and queries the service only when the
        // cache is empty.
        fetchInstallReferrer(false);
    }

    public static String getInstallReferrerJson() {
        // An empty cache is reported as an empty JSON object, so callers always get parseable
        // JSON.
        if (isEmpty(cachedInstallReferrerJson)) {
            return "{}";
        }
        return cachedInstallReferrerJson;
    }

    public static void clearInstallReferrerCache() {
        try {
            if (appContext == null) {
                return;
            }

            // Clears both the memory and the disk copy, so the next fetchInstallReferrer(false)
            // queries the service again; apply() writes to disk asynchronously.
            cachedInstallReferrerJson = "";
            SharedPreferences preferences =
                    appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            preferences.edit().remove(KEY_REFERRER_JSON).apply();
            Log.d(TAG, "clearInstallReferrerCache success");
        } catch (Throwable e) {
            Log.e(TAG, "clearInstallReferrerCache error: " + e);
        }
    }

    public static void fetchInstallReferrer(boolean forceRefresh) {
        if (appContext == null) {
            Log.e(TAG, "fetchInstallReferrer failed: appContext is null");
            return;
        }

        // Unless forced, a non-empty cache short-circuits the fetch, so with a cache the service
        // is contacted only through fetchInstallReferrer(true).
        if (!forceRefresh && !isEmpty(cachedInstallReferrerJson)) {
            Log.d(TAG, "referrer use cache");
            return;
        }

        try {
            // Each call builds its own client, and the setup callback closes it in its finally
            // block.
            InstallReferrerClient referrerClient =
                    InstallReferrerClient.newBuilder(appContext).build();

            referrerClient.startConnection(new InstallReferrerStateListener() {

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        // Any response other than OK is only logged, and the cache keeps its
                        // previous value.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();

                            JSONObject jsonObject = new JSONObject();
                            // If the details are null, the empty object "{}" is still saved; that
                            // string is non-empty, so later non-forced fetches treat it as cached.
                            if (referrerDetails != null) {
                                jsonObject.put(
                                        "installReferrer",
                                        safeString(referrerDetails.getInstallReferrer())
                                );
                                jsonObject.put(
                                        "referrerClickTsSec",
                                        referrerDetails.getReferrerClickTimestampSeconds()
                                );
                                jsonObject.put(
                                        "installBeginTsSec",
                                        referrerDetails.getInstallBeginTimestampSeconds()
                                );

                                // This getter and the three below are each wrapped on their own,
                                // so a failure in one stores a default (0, an empty string or
                                // false) and the rest of the record is still saved.
                                try {
                                    jsonObject.put(
                                            "referrerClickServerTsSec",
                                            referrerDetails.getReferrerClickTimestampServerSeconds()
                                    );
                                } catch (Throwable ignored) {
                                    jsonObject.put("referrerClickServerTsSec", 0L);
                                }

                                try {
                                    jsonObject.put(
                                            "installBeginServerTsSec",
                                            referrerDetails.getInstallBeginTimestampServerSeconds()
                                    );
                                } catch (Throwable ignored) {
                                    jsonObject.put("installBeginServerTsSec", 0L);
                                }

                                try {
                                    jsonObject.put(
                                            "installVersion",
                                            safeString(referrerDetails.getInstallVersion())
                                    );
                                } catch (Throwable ignored) {
                                    jsonObject.put("installVersion", "");
                                }

                                try {
                                    jsonObject.put(
                                            "googlePlayInstant",
                                            referrerDetails.getGooglePlayInstantParam()
                                    );
                                } catch (Throwable ignored) {
                                    jsonObject.put("googlePlayInstant", false);
                                }
                            }

                            String referrerJson = jsonObject.toString();
                            // Updates the memory cache and persists it, so the next launch can
                            // skip the service.
                            saveInstallReferrerCache(referrerJson);
                            Log.d(TAG, "referrer json = " + referrerJson);
                        } else {
                            Log.w(TAG, "InstallReferrer responseCode = " + responseCode);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "referrer error: " + e);
                    } finally {
                        try {
                            // Runs in finally so that the connection is released whether reading
                            // the details succeeded or threw.
                            referrerClient.endConnection();
                        } catch (Throwable ignored) {
                        }
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.w(TAG, "referrer disconnected");
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "fetchInstallReferrer error: " + e);
        }
    }

    private static void loadInstallReferrerCache() {
        try {
            if (appContext == null) {
                return;
            }

            SharedPreferences preferences =
                    appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // A missing key loads as an empty string, which makes the next non-forced fetch query
            // the service.
            cachedInstallReferrerJson =
                    safeString(preferences.getString(KEY_REFERRER_JSON, ""));
            Log.d(TAG, "load referrer cache = " + cachedInstallReferrerJson);
        } catch (Throwable e) {
            Log.e(TAG, "loadInstallReferrerCache error: " + e);
        }
    }

    private static void saveInstallReferrerCache(String json) {
        try {
            if (appContext == null) {
                return;
            }

            // The memory cache is updated before the asynchronous disk write, so readers see the
            // new value immediately.
            cachedInstallReferrerJson = safeString(json);
            appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_REFERRER_JSON, cachedInstallReferrerJson)
                    .apply();
            Log.d(TAG, "save referrer cache success");
        } catch (Throwable e) {
            Log.e(TAG, "saveInstallReferrerCache error: " + e);
        }
    }

    // ====================================================================
    // 内部工具
    // ====================================================================

    private static String getAdjustEnv() {
        String value = getMetaDataString(META_ADJUST_ENV);
        // For example, "SANDBOX" gives sandbox, while "production", a typo or a missing entry all
        // give production.
        if ("sandbox".equalsIgnoreCase(value)) {
            return AdjustConfig.ENVIRONMENT_SANDBOX;
        }
        return AdjustConfig.ENVIRONMENT_PRODUCTION;
    }

    /**
     * Every failure path returns an empty string: no context, no meta-data bundle, a missing key
     * or an exception.
     */
    private static String getMetaDataString(String key) {
        try {
            if (appContext == null) {
                return "";
            }

            ApplicationInfo applicationInfo = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(),
                    PackageManager.GET_META_DATA
            );

            Bundle bundle = applicationInfo.metaData;
            if (bundle == null) {
                return "";
            }

            Object value = bundle.get(key);
            if (value == null) {
                return "";
            }

            // bundle.get accepts any stored type, and String.valueOf turns a non-string value into
            // text.
            return String.valueOf(value);
        } catch (Throwable e) {
            Log.e(TAG, "getMetaDataString error, key=" + key + ", e=" + e);
        }

        return "";
    }

    private static boolean isDebuggable(Context context) {
        try {
            // True when the installed app carries the debuggable flag in its application info.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isEmulator() {
        try {
            String fingerprint = safeString(Build.FINGERPRINT);
            String model = safeString(Build.MODEL);
            String manufacturer = safeString(Build.MANUFACTURER);
            String product = safeString(Build.PRODUCT);

            // Heuristic on build properties: any single match returns true. The "generic" check on
            // the fingerprint is case-sensitive, while the "emulator" check lowercases the
            // fingerprint first.
            return fingerprint.contains("generic")
                    || fingerprint.toLowerCase().contains("emulator")
                    || model.contains("Emulator")
                    || model.contains("Android SDK built for x86")
                    || manufacturer.contains("Genymotion")
                    || "google_sdk".equalsIgnoreCase(product)
                    || "sdk".equalsIgnoreCase(product)
                    || "sdk_x86".equalsIgnoreCase(product)
                    || "vbox86p".equalsIgnoreCase(product)
                    || "emulator".equalsIgnoreCase(product)
                    || "simulator".equalsIgnoreCase(product);
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static String firstAbi() {
        try {
            // The first supported ABI is the device's preferred one; an empty string is returned
            // when none is listed.
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null && abis.length > 0) {
                return safeString(abis[0]);
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    private static void putSafe(JSONObject jsonObject, String key, Object value) {
        try {
            // A null value is stored as JSONObject.NULL, so the key is kept instead of being
            // dropped.
            if (value == null) {
                jsonObject.put(key, JSONObject.NULL);
                return;
            }
            jsonObject.put(key, value);
        } catch (Throwable ignored) {
        }
    }

    private static void putFieldIfExists(JSONObject jsonObject, Object target, String fieldName) {
        try {
            // getField finds only public fields, inherited ones included; a missing field throws,
            // the catch swallows it, and no key is written.
            Field field = target.getClass().getField(fieldName);
            Object value = field.get(target);
            if (value == null) {
                jsonObject.put(fieldName, JSONObject.NULL);
                return;
            }
            jsonObject.put(fieldName, value);
        } catch (Throwable ignored) {
        }
    }

    private static JSONObject parseJsonOrEmpty(String json) {
        // Null or empty input gives a new empty object, and unparseable input is logged and also
        // gives an empty object.
        if (isEmpty(json)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(json);
        } catch (Throwable e) {
            Log.e(TAG, "parseJsonOrEmpty error: " + e);
            return new JSONObject();
        }
    }
}
