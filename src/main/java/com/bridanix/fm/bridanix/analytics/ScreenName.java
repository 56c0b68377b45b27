/*
 * Names app screens for analytics; toString returns each constant's view-controller style string
 * rather than the enum name, so PLAY prints as PlayViewController.
 */
package com.bridanix.fm.bridanix.analytics;

public enum ScreenName {
    PLAY("PlayViewController"),
    HISTORY("HistoryTableViewController"),
    EQ("EQViewController"),
    SETTINGS("SettingsViewController"),
    ABOUT("AboutViewController"),
    DONATE("DonateViewController"),
    FEEDBACK("FeedbackViewController");

    private final String value;

    ScreenName(String s) {
        this.value = s;
    }

    public String toString() {
        return this.value;
    }
}
