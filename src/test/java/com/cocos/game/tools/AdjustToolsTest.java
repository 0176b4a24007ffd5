/*
 * Tests AdjustTools against the Adjust SDK classes on a Robolectric device, reading every result
 * back from the public fields of Adjust, AdjustConfig and AdjustEvent. Before each test, reset
 * clears the static state of both classes through reflection. A test then sets manifest meta-data
 * where it needs to, calls init, and then calls the lifecycle, tracking or info methods. Nothing
 * reaches Adjust before init, and the tests pin down that a failed or repeated init is not redone.
 * They also pin down how event JSON is split between setters and callback parameters, and what the
 * JSON getters return before and after init.
 */
package com.cocos.game.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustToolsTest {

    private Application application;

    /** AdjustTools and the Adjust stand-in keep process-wide state that lives across tests. */
    static void reset() throws Exception {
        // These names and value types must match AdjustTools' private static fields: a rename
        // makes getDeclaredField throw NoSuchFieldException, and a type that does not fit makes
        // Field.set throw IllegalArgumentException, so every test would fail in setUp.
        setStatic("appContext", null);
        setStatic("cachedInstallReferrerJson", "");
        setStatic("cachedAdjustAdid", "");
        setStatic("cachedAdjustAttrJson", new JSONObject());
        // Clearing isInit lets init run again; without it the once-only guard shown in
        // secondInitIsIgnored would stop every later test from starting Adjust.
        Field isInit = AdjustTools.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        ((AtomicBoolean) isInit.get(null)).set(false);
        // Adjust's public fields are cleared too, so each test sees only the config, adid and
        // events it caused itself.
        Adjust.config = null;
        Adjust.adid = null;
        Adjust.attribution = null;
        Adjust.foreground = false;
        Adjust.sentEvents.clear();
    }

    /**
     * Passing null as the first argument of Field.set writes the static field rather than one on
     * an instance.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = AdjustTools.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        reset();
        application = RuntimeEnvironment.getApplication();
    }

    /**
     * Edits the meta-data of the package info kept by Robolectric's package manager, so a later
     * init reads the changed value; the manifest must declare meta-data for this bundle to exist.
     */
    private void setMetaData(String key, String value) {
        Bundle metaData = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData;
        metaData.putString(key, value);
    }

    /**
     * Tracks under the token evt123 and returns the last recorded event; if nothing was sent, this
     * gives an earlier event, or throws IndexOutOfBoundsException on an empty list.
     */
    private static AdjustEvent track(String paramsJson) {
        AdjustTools.trackEvent("evt123", paramsJson);
        return Adjust.sentEvents.get(Adjust.sentEvents.size() - 1);
    }

    // ====================================================================
    // Start
    // ====================================================================

    @Test
    public void initStartsAdjustFromTheManifestAndRefreshes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // An Activity is passed, yet the config is expected to hold the Application, so init keeps
        // the application context.
        AdjustTools.init(activity);

        AdjustConfig config = Adjust.config;
        assertNotNull(config);
        assertSame(application, config.context);
        // The token and environment are the test manifest's own values; a non-debuggable app gives
        // SUPPRESS.
        assertEquals("REPLACE_WITH_APP_TOKEN", config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, config.environment);
        assertEquals(LogLevel.SUPPRESS, config.logLevel);
        assertNotNull(config.onSessionTrackingSucceededListener);
        assertNotNull(config.onSessionTrackingFailedListener);
        assertNotNull(config.onEventTrackingSucceededListener);
        assertNotNull(config.onEventTrackingFailedListener);
        assertNotNull(config.onAttributionChangedListener);
        // The adid that Adjust.getAdid hands back during init is already in getAdjustInfoJson,
        // because Adjust calls the listener at once.
        assertEquals(Adjust.adid, new JSONObject(AdjustTools.getAdjustInfoJson()).getString("adid"));
    }

    @Test
    public void initWithNullContextLeavesItUninitialized() {
        // A null context does not set the once-only flag, so the later init with the application
        // still starts Adjust.
        AdjustTools.init(null);
        assertNull(Adjust.config);

        AdjustTools.init(application);
        assertNotNull(Adjust.config);
    }

    @Test
    public void initWithEmptyTokenStartsNothingAndIsNotRetried() {
        // An empty token starts nothing yet still counts as the one init: the later init with tok
        // is ignored, so config stays null.
        setMetaData("ADJUST_APP_TOKEN", "");
        AdjustTools.init(application);
        assertNull(Adjust.config);

        setMetaData("ADJUST_APP_TOKEN", "tok");
        AdjustTools.init(application);
        assertNull(Adjust.config);
    }

    @Test
    public void secondInitIsIgnored() {
        AdjustTools.init(application);
        AdjustConfig first = Adjust.config;
        AdjustTools.init(application);
        assertSame(first, Adjust.config);
    }

    @Test
    public void environmentIsSandboxInAnyCaseElseProduction() {
        // Case is ignored, so SandBox gives sandbox; any other text, even sandbox-eu, gives
        // production.
        setMetaData("ADJUST_ENV", "SandBox");
        AdjustTools.init(application);
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, Adjust.config.environment);

        setMetaData("ADJUST_ENV", "sandbox-eu");
        // initAdjust has no once-only guard, unlike init, so it reads the changed meta-data again
        // and replaces the config.
        AdjustTools.initAdjust();
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, Adjust.config.environment);
    }

    @Test
    public void debuggableAppLogsVerbose() {
        // The flag is set before init because AdjustTools reads it when it picks the log level.
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AdjustTools.init(application);
        assertEquals(LogLevel.VERBOSE, Adjust.config.logLevel);
    }

    // ====================================================================
    // Lifecycle
    // ====================================================================

    @Test
    public void lifecycleIsPassedOnOnlyAfterInit() {
        // Before init the call is dropped, so foreground stays false.
        AdjustTools.onResume();
        assertFalse(Adjust.foreground);

        AdjustTools.init(application);
        AdjustTools.onResume();
        assertTrue(Adjust.foreground);
        AdjustTools.onPause();
        assertFalse(Adjust.foreground);
    }

    // ====================================================================
    // Track an event
    // ====================================================================

    @Test
    public void trackEventUsesSettersAndCopiesTheRestAsCallbackParameters() {
        AdjustTools.init(application);
        // Known keys go to setters, and revenue 1.5 wins over amount 0.99, with currency USD. The
        // map must equal exactly level to "3": the number 3 is sent as a string, currency and the
        // other known keys are not copied again, and note, whose value is one space, is dropped as
        // blank.
        AdjustEvent event = track("{\"callbackId\":\"cb\",\"orderId\":\"A1\",\"deduplicationId\":\"d1\","
                + "\"revenue\":\"1.5\",\"amount\":\"0.99\",\"currency\":\"USD\",\"purchaseToken\":\"pt\","
                + "\"productId\":\"gems\",\"level\":3,\"note\":\" \"}");

        assertEquals("evt123", event.eventToken);
        assertEquals("cb", event.callbackId);
        assertEquals("A1", event.orderId);
        assertEquals("d1", event.deduplicationId);
        assertEquals(1.5, event.revenue, 0);
        assertEquals("USD", event.currency);
        assertEquals("pt", event.purchaseToken);
        assertEquals("gems", event.productId);
        assertEquals(Map.of("level", "3"), event.callbackParameters);
    }

    @Test
    public void jsonNullValuesAreLeftOutLikeMissingKeys() {
        AdjustTools.init(application);
        // A JSON null counts as absent: revenue 1.5 with a null currency sets no revenue, and a
        // null level adds no parameter.
        AdjustEvent event = track("{\"orderId\":null,\"revenue\":\"1.5\",\"currency\":null,\"level\":null}");
        assertNull(event.orderId);
        assertNull(event.revenue);
        assertTrue(event.callbackParameters.isEmpty());
    }

    @Test
    public void trackEventIsIgnoredBeforeInitAndWithABlankToken() {
        // Nothing is sent before init; after init, a blank or a null token is dropped as well, so
        // the list stays empty.
        AdjustTools.trackEvent("evt123", "{}");
        AdjustTools.init(application);
        AdjustTools.trackEvent(" ", "{}");
        AdjustTools.trackEvent(null, "{}");
        assertTrue(Adjust.sentEvents.isEmpty());
    }

    @Test
    public void malformedJsonSendsTheEventWithNoParameters() {
        AdjustTools.init(application);
        // The JSON does not parse, yet the event is still sent, so track finds it, with no
        // parameters and no revenue.
        AdjustEvent event = track("{\"level\":3,");
        assertTrue(event.callbackParameters.isEmpty());
        assertNull(event.revenue);
    }

    @Test
    public void revenueNeedsACurrencyAndFallsBackToAmount() {
        AdjustTools.init(application);
        // With no revenue key, amount 0.99 is used; revenue 1.5 with no currency sets nothing.
        assertEquals(0.99, track("{\"amount\":\"0.99\",\"currency\":\"USD\"}").revenue, 0);
        assertNull(track("{\"revenue\":\"1.5\"}").revenue);

        // A revenue of abc does not fall back to amount 0.99: no revenue is set, and neither key
        // becomes a callback parameter.
        AdjustEvent notNumeric = track("{\"revenue\":\"abc\",\"amount\":\"0.99\",\"currency\":\"USD\"}");
        assertNull(notNumeric.revenue);
        assertTrue(notNumeric.callbackParameters.isEmpty());
    }

    // ====================================================================
    // Device info
    // ====================================================================

    @Test
    public void deviceInfoDescribesTheAppDeviceAndAdjust() throws Exception {
        // Before init there is no context, so the info is an empty object.
        assertEquals("{}", AdjustTools.getDeviceInfoJson());

        AdjustTools.init(application);
        JSONObject info = new JSONObject(AdjustTools.getDeviceInfoJson());
        assertEquals("com.cocos.game", info.getString("packageName"));
        assertEquals("1.0", info.getString("versionName"));
        // 35 and the package values come from the Robolectric SDK level and the test manifest.
        assertEquals(35, info.getInt("sdkInt"));
        assertTrue(info.getInt("screenWidth") > 0);
        assertEquals(TimeZone.getDefault().getID(), info.getString("timezone"));
        assertFalse(info.getBoolean("isDebug"));
        // reset left the referrer cache as an empty string, which the info shows as an empty
        // object.
        assertEquals(0, info.getJSONObject("installReferrerInfo").length());
        assertEquals(Adjust.adid, info.getJSONObject("adjust").getString("adid"));
    }

    // ====================================================================
    // Adjust id and attribution
    // ====================================================================

    @Test
    public void attributionIsCachedWithNullsKept() throws Exception {
        AdjustTools.init(application);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Organic";
        attribution.costAmount = 0.25;
        // receiveAttribution calls the listener that init set on the config, and that listener
        // fills the cache.
        Adjust.receiveAttribution(attribution);

        JSONObject cached = new JSONObject(AdjustTools.getAdjustInfoJson()).getJSONObject("attribution");
        assertEquals("Organic", cached.getString("network"));
        assertEquals(0.25, cached.getDouble("costAmount"), 0);
        // Fields that were not set are kept as JSON null rather than left out, so campaign is
        // present but null.
        assertTrue(cached.isNull("campaign"));
        assertTrue(cached.has("campaign"));

        attribution.network = "Ads";
        // The fetch reads Adjust.attribution again, and the answer comes at once, so the cache now
        // shows network Ads.
        AdjustTools.fetchAdjustAttributionWithTimeout(100);
        assertEquals("Ads", new JSONObject(AdjustTools.getAdjustInfoJson())
                .getJSONObject("attribution").getString("network"));
    }

    @Test
    public void nullAttributionKeepsTheCache() throws Exception {
        AdjustTools.init(application);
        Adjust.receiveAttribution(new AdjustAttribution());
        // A null answer from the fetch leaves the earlier cache in place, so network is still
        // present, as JSON null.
        Adjust.attribution = null;
        AdjustTools.fetchAdjustAttributionWithTimeout(100);
        assertTrue(new JSONObject(AdjustTools.getAdjustInfoJson()).getJSONObject("attribution").has("network"));
    }
}
