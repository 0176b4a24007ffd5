/*
 * Registers a referrer service on Robolectric's package manager that returns the Bundle built in
 * install() to every caller, ignoring the request. The Play Store's service instead answers for
 * the package named in the request.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the Play Store's install referrer service on the Robolectric device. The real
 * InstallReferrerClient binds to it and reads back the referrer values that install() was given.
 */
public final class PlayStore {

    private static final String PACKAGE = "com.android.vending";
    private static final String SERVICE =
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final long REFERRER_SERVICE_VERSION = 80837300;

    private PlayStore() {
    }

    /** Installs the Play Store with a referrer service that answers these values. */
    public static void install(String installReferrer, long referrerClickTsSec,
            long installBeginTsSec, long referrerClickServerTsSec, long installBeginServerTsSec,
            String installVersion, boolean googlePlayInstant) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", installReferrer);
        answer.putLong("referrer_click_timestamp_seconds", referrerClickTsSec);
        answer.putLong("install_begin_timestamp_seconds", installBeginTsSec);
        answer.putLong("referrer_click_timestamp_server_seconds", referrerClickServerTsSec);
        answer.putLong("install_begin_timestamp_server_seconds", installBeginServerTsSec);
        answer.putString("install_version", installVersion);
        answer.putBoolean("google_play_instant", googlePlayInstant);

        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = PACKAGE;
        serviceInfo.name = SERVICE;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.setLongVersionCode(REFERRER_SERVICE_VERSION);
        packageInfo.services = new ServiceInfo[] {serviceInfo};
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).installPackage(packageInfo);

        ShadowApplication shadowApplication = shadowOf(application);
        shadowApplication.setComponentNameAndServiceForBindService(
                new ComponentName(PACKAGE, SERVICE),
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        return answer;
                    }
                });
        // A device does not report a disconnect when the client itself unbinds.
        shadowApplication.setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
