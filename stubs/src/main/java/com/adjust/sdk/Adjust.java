package com.adjust.sdk;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the Adjust SDK and its server, with only the calls that AdjustTools makes. It keeps
 * the SDK's state process-wide and answers from it at once; nothing is sent over the network.
 * Tests read and reset the public fields.
 */
public final class Adjust {

    public static AdjustConfig config;
    public static String adid;
    public static AdjustAttribution attribution;
    public static boolean foreground;
    public static final List<AdjustEvent> sentEvents = new ArrayList<>();

    private Adjust() {
    }

    /** Keeps the config; the server gives the install an adid of 32 random hex characters. */
    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        StringBuilder builder = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 32; i++) {
            builder.append(Character.forDigit(random.nextInt(16), 16));
        }
        adid = builder.toString();
    }

    public static void onResume() {
        foreground = true;
        if (config != null) {
            notify(config.onSessionTrackingSucceededListener, new AdjustSessionSuccess("session tracked"));
        }
    }

    public static void onPause() {
        foreground = false;
    }

    /** Sends the event after initSdk, and drops it before. */
    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            return;
        }
        sentEvents.add(event);
        notify(config.onEventTrackingSucceededListener,
                new AdjustEventSuccess("event tracked: " + event.eventToken));
    }

    public static void getAdid(Consumer<String> listener) {
        listener.accept(adid);
    }

    public static void getAttributionWithTimeout(Context context, long timeoutMs,
            Consumer<AdjustAttribution> listener) {
        listener.accept(attribution);
    }

    /** Plays the server sending an attribution: called only by tests. */
    public static void receiveAttribution(AdjustAttribution newAttribution) {
        attribution = newAttribution;
        if (config != null) {
            notify(config.onAttributionChangedListener, newAttribution);
        }
    }

    private static <T> void notify(Consumer<T> listener, T value) {
        if (listener != null) {
            listener.accept(value);
        }
    }
}
