/*
 * Stand-in for the Google Play services class com.google.android.gms.analytics.Tracker, which no
 * registry here serves. It keeps the screen name and every hit it is given, and logs them; nothing
 * is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    /** Every hit given to send, in order, each with the screen name set at that time. */
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    /** The tracking id given to GoogleAnalytics.newTracker. */
    public final String trackingId;
    /** The screen name last set, or null. */
    public String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sets the screen name added to the hits sent after it, as "&cd".
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
        Log.d(TAG, "setScreenName " + screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        hits.add(hit);
        Log.d(TAG, "send " + hit);
    }
}
