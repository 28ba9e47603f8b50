/*
 * Stand-in for the Google Play services class com.google.android.gms.common.GooglePlayServicesUtil,
 * which no registry here serves. Here Google Play services always count as available, so
 * isGooglePlayServicesAvailable answers 0 (ConnectionResult.SUCCESS).
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    // The ConnectionResult codes this class deals with.
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final int SERVICE_DISABLED = 3;
    private static final int SERVICE_INVALID = 9;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /**
     * As in the real class, only a missing, outdated, disabled or invalid Google Play services
     * install is an error the user can fix.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
            case SERVICE_DISABLED:
            case SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }
}
