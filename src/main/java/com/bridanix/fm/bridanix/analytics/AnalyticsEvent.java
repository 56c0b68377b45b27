/*
 * Defines the analytics event names; each constant holds the lowercase event string that toString
 * returns instead of the constant's name.
 */
package com.bridanix.fm.bridanix.analytics;

public enum AnalyticsEvent {

    SCREEN_SHOW("screen_show"),
    SHARE_POPUP_SHOW("share_popup_show"),
    SHARE("share"),
    SETTINGS_CHANGE("settings_change"),
    RATE_SHOWN("rate_shown"),
    RATE_ANSWER("rate_answer"),
    FAVORITE("favorite");

    private final String value;

    AnalyticsEvent(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }
}
