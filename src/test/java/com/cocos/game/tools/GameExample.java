package com.cocos.game.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part: its activity starts AdjustTools, its script tracks events and reads the
 * JSON back. Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() {
        PlayStore.install("utm_source=example&utm_medium=cpc", 1765000000L, 1765000100L,
                1765000001L, 1765000101L, "1.0.0", false);

        // The game's activity, in onCreate and onResume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdjustTools.init(activity);
        AdjustTools.onResume();
        shadowOf(Looper.getMainLooper()).idle();

        // The game's script, through its bridge.
        AdjustTools.trackEvent("abc123", "{\"level\":3}");
        AdjustTools.trackEvent("def456", "{\"orderId\":\"A1\",\"revenue\":\"0.99\",\"currency\":\"USD\"}");
        System.out.println("device info: " + AdjustTools.getDeviceInfoJson());
        System.out.println("adjust: " + AdjustTools.getAdjustInfoJson());
        System.out.println("install referrer: " + AdjustTools.getInstallReferrerJson());
    }
}
