/*
 * Keeps a launch counter and an "answered" flag in the "rate" preferences. onLaunch raises the
 * counter and isRateDue compares it with LAUNCHES_BEFORE_RATE. Either dialog button sets the flag,
 * after which isRateDue stays false. Decisions and answers are reported as analytics events
 * through BridanixApplication.
 */
package com.bridanix.fm.bridanix.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.analytics.AnalyticsEvent;

/**
 * Counts the launches and decides when to ask for a rating: from the third launch on, until the
 * prompt is answered in any way.
 */
public class RateAppManager {
    /**
     * With 3, the counter reaches this value on the third call to onLaunch.
     */
    static final int LAUNCHES_BEFORE_RATE = 3;
    private static RateAppManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    private RateAppManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("rate", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads cannot each create an instance. Only the application
     * context is kept, whatever context the first caller passes.
     */
    public static synchronized RateAppManager getInstance(Context context) {
        if (instance == null) {
            instance = new RateAppManager(context.getApplicationContext());
        }
        return instance;
    }

    public void onLaunch() {
        prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply();
    }

    /** True when the prompt is due; it is then shown, which is reported. */
    public boolean isRateDue() {
        int launches = prefs.getInt("launches", 0);
        // Launches 3 with no answer gives true; launches 5 after an answer gives false.
        boolean due = !prefs.getBoolean("answered", false) && launches >= LAUNCHES_BEFORE_RATE;
        if (due) {
            // Every call that finds the prompt due sends RATE_SHOWN, so calling it twice reports
            // it twice.
            BridanixApplication.getInstance().sendEvent(AnalyticsEvent.RATE_SHOWN.toString(),
                    "history", String.valueOf(launches));
        }
        return due;
    }

    /** Records the answer: whether the user is happy, and whether they went on to review or write. */
    public void onRateAnswer(boolean happy, boolean review) {
        // Set true whatever the answer, so the prompt is never due again.
        prefs.edit().putBoolean("answered", true).apply();
        BridanixApplication.getInstance().sendEvent(AnalyticsEvent.RATE_ANSWER.toString(),
                happy ? "positive" : "negative", String.valueOf(review));
    }

    public void showRateDialog(final Activity activity) {
        BridanixApplication.getInstance().sendEvent(AnalyticsEvent.RATE_SHOWN.toString(), "dialog",
                String.valueOf(prefs.getInt("launches", 0)));
        // Dismissing the dialog with back calls neither listener, so no answer is recorded and the
        // prompt stays due.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_title_positive)
                .setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRateAnswer(true, true);
                        // The answer is stored before the store page opens.
                        new RateAppLauncher(activity).launch();
                    }
                })
                .setNegativeButton(R.string.rate_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onRateAnswer(true, false);
                    }
                })
                .show();
    }
}
