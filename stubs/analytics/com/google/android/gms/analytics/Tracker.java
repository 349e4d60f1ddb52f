/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it keeps the screen name and drops
 * every hit.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
