/*
 * Stores its arguments unchecked in public fields, with plain Consumer callbacks as listeners; the
 * Adjust SDK's config instead checks the app token and environment and takes its own listener
 * interfaces.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.function.Consumer;

/** Stand-in for the Adjust SDK's config: it keeps what it is given for Adjust and for tests. */
public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final Context context;
    public final String appToken;
    public final String environment;
    public LogLevel logLevel;
    public Consumer<AdjustSessionSuccess> onSessionTrackingSucceededListener;
    public Consumer<AdjustSessionFailure> onSessionTrackingFailedListener;
    public Consumer<AdjustEventSuccess> onEventTrackingSucceededListener;
    public Consumer<AdjustEventFailure> onEventTrackingFailedListener;
    public Consumer<AdjustAttribution> onAttributionChangedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnSessionTrackingSucceededListener(Consumer<AdjustSessionSuccess> listener) {
        onSessionTrackingSucceededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(Consumer<AdjustSessionFailure> listener) {
        onSessionTrackingFailedListener = listener;
    }

    public void setOnEventTrackingSucceededListener(Consumer<AdjustEventSuccess> listener) {
        onEventTrackingSucceededListener = listener;
    }

    public void setOnEventTrackingFailedListener(Consumer<AdjustEventFailure> listener) {
        onEventTrackingFailedListener = listener;
    }

    public void setOnAttributionChangedListener(Consumer<AdjustAttribution> listener) {
        onAttributionChangedListener = listener;
    }
}
