/*
 * Tests how AdjustTools fetches the Play Store install referrer and caches it, both in memory and
 * under install_referrer_json in the adjust_tools_cache preferences. Each test resets AdjustTools'
 * static state, sets up the referrer service through PlayStore.install when it needs one, and
 * idles the main looper. Idling lets the referrer client's binding callbacks run before the cache
 * is read.
 */
package com.cocos.game.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.vending.PlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    /**
     * Written to preferences before init to play a cache from an earlier run; the tests expect it
     * back as the very same string.
     */
    private static final String SAVED = "{\"installReferrer\":\"saved\"}";

    private Application application;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        AdjustToolsTest.reset();
        application = RuntimeEnvironment.getApplication();
        preferences = application.getSharedPreferences("adjust_tools_cache", Context.MODE_PRIVATE);
    }

    /**
     * The answer arrives through a service binding, so the main looper must be idled before the
     * cache holds the new value.
     */
    private static String fetch(boolean force) {
        AdjustTools.fetchInstallReferrer(force);
        shadowOf(Looper.getMainLooper()).idle();
        return AdjustTools.getInstallReferrerJson();
    }

    @Test
    public void referrerIsCachedInMemoryAndPreferences() throws Exception {
        // Each value differs, so the test checks that every timestamp lands under its own JSON
        // key; init alone triggers the fetch.
        PlayStore.install("utm_source=ads", 11, 22, 33, 44, "1.2", true);
        AdjustTools.init(application);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject referrer = new JSONObject(AdjustTools.getInstallReferrerJson());
        assertEquals("utm_source=ads", referrer.getString("installReferrer"));
        assertEquals(11, referrer.getLong("referrerClickTsSec"));
        assertEquals(22, referrer.getLong("installBeginTsSec"));
        assertEquals(33, referrer.getLong("referrerClickServerTsSec"));
        assertEquals(44, referrer.getLong("installBeginServerTsSec"));
        assertEquals("1.2", referrer.getString("installVersion"));
        assertTrue(referrer.getBoolean("googlePlayInstant"));
        // The very same JSON string goes to the preferences and into installReferrerInfo of
        // getDeviceInfoJson.
        assertEquals(referrer.toString(), preferences.getString("install_referrer_json", ""));
        assertEquals(referrer.toString(), new JSONObject(AdjustTools.getDeviceInfoJson())
                .getJSONObject("installReferrerInfo").toString());
    }

    @Test
    public void cachedReferrerIsAskedAgainOnlyWhenForced() throws Exception {
        // Without force, a cached referrer is returned as it is, so first stays; with force, the
        // service is asked again and second replaces it.
        AdjustTools.init(application);
        PlayStore.install("first", 1, 2, 3, 4, "1", false);
        fetch(false);
        PlayStore.install("second", 1, 2, 3, 4, "1", false);

        assertEquals("first", new JSONObject(fetch(false)).getString("installReferrer"));
        assertEquals("second", new JSONObject(fetch(true)).getString("installReferrer"));
    }

    @Test
    public void withoutPlayStoreTheCacheStaysAsItWas() {
        // commit writes at once, so init loads SAVED; with no referrer service installed, the
        // forced fetch fails and the cache stays as it was.
        preferences.edit().putString("install_referrer_json", SAVED).commit();
        AdjustTools.init(application);
        assertEquals(SAVED, fetch(true));
    }

    @Test
    public void clearEmptiesTheCacheAndInitReloadsIt() {
        preferences.edit().putString("install_referrer_json", SAVED).commit();
        AdjustTools.init(application);
        assertEquals(SAVED, AdjustTools.getInstallReferrerJson());

        // Clearing sets the in-memory value to {} and removes the preferences key.
        AdjustTools.clearInstallReferrerCache();
        assertEquals("{}", AdjustTools.getInstallReferrerJson());
        assertFalse(preferences.contains("install_referrer_json"));
    }
}
