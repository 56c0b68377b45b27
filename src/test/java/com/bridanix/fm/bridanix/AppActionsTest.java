/*
 * Drives the settings, feedback, in-app browser and drawer screens through the shared RunningApp
 * host. It checks what each user action leaves behind: stored preferences, intents sent outside
 * the app, the activity now current, dialogs and analytics log lines. Tests reach their screen
 * through helpers such as openSettings, which opens the tab screen and clicks the drawer's
 * settings entry. They then act on real views or on rows of the settings list. Assertions on
 * effects that run later follow a host.step, host.run or host.settle call.
 */
package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.analytics.StandardExceptionParser;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AppActionsTest extends RunningApp {

    @Test
    public void settingsGroupsActAsRadioGroupsAndAreKept() {
        // Options are clicked through their list rows, not set directly, so the settings
        // fragment's own click handling decides every checked state below.
        ActivitySettings settings = openSettings();
        clickPreference(settings, R.string.key_quality_high);
        assertChecked(settings, R.string.key_quality_high, true);
        assertChecked(settings, R.string.key_quality_balance, false);
        assertChecked(settings, R.string.key_quality_low, false);
        // A second click on the option that is already checked leaves it checked, which a plain
        // checkbox would not do, so the group always keeps one choice.
        clickPreference(settings, R.string.key_quality_high);
        assertChecked(settings, R.string.key_quality_high, true);
        clickPreference(settings, R.string.key_start_choice);
        assertChecked(settings, R.string.key_start_choice, true);
        assertChecked(settings, R.string.key_start_last, false);
        // Autoplay is a plain checkbox, and the stored false below means this single click turned
        // it off from checked.
        clickPreference(settings, R.string.key_autoplay);

        // Each default passed to getBoolean is the opposite of the expected value, so an assertion
        // also fails when the key was never written.
        assertTrue(prefs().getBoolean(settings.getString(R.string.key_quality_high), false));
        assertFalse(prefs().getBoolean(settings.getString(R.string.key_quality_balance), true));
        assertTrue(prefs().getBoolean(settings.getString(R.string.key_start_choice), false));
        assertFalse(prefs().getBoolean(settings.getString(R.string.key_start_last), true));
        assertFalse(prefs().getBoolean(settings.getString(R.string.key_autoplay), true));
        // logged matches analytics hits by their parameters, and choosing high quality is recorded
        // with label 2.
        assertTrue(logged("ea=quality", "el=2"));
        assertTrue(logged("ea=autoplay", "el=false"));
    }

    @Test
    public void settingsEntriesOpenAboutFeedbackAndTheStorePage() {
        ActivitySettings settings = openSettings();
        clickPreference(settings, R.string.key_about);
        // About and rate are checked by the data string of the last intent sent outside the app,
        // not by the current activity.
        assertEquals("http://localhost:8642/about", lastOther().getDataString());
        clickPreference(settings, R.string.key_rate);
        assertEquals("https://play.google.com/store/apps/details?id=com.bridanix.fm.bridanix", lastOther().getDataString());
        clickPreference(settings, R.string.key_send_feedback);
        // Feedback opens inside the app, so here the current activity is checked instead.
        assertTrue(host.current() instanceof ActivityFeedback);
    }

    @Test
    public void settingsShowUnderTheirActionBarWithAWorkingUpButton() {
        ActivitySettings settings = openSettings();
        ActionBar bar = settings.getActionBarCompat();
        assertTrue(bar.isShowing());
        // DISPLAY_HOME_AS_UP is one bit within getDisplayOptions, so it is tested with a mask.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        int[] list = new int[2];
        screen(settings).getView().findViewById(android.R.id.list).getLocationInWindow(list);
        // getLocationInWindow writes x to index 0 and y to index 1, and a list top at or below the
        // bar's height means the bar covers no row.
        assertTrue(list[1] >= bar.getHeight());
        // android.R.id.home is the id the framework gives the up button, and handling it must
        // finish the settings screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackIsSentOnlyWhenFilledAndTheServerKeepsIt() throws Exception {
        // Deleting the server's file first means whatever is read afterwards was written by this
        // send.
        Files.deleteIfExists(server.feedbackFile());
        ActivityFeedback feedback = host.launch(ActivityFeedback.class);
        Button send = feedback.findViewById(R.id.positive);
        ((EditText) feedback.findViewById(R.id.email)).setText("listener@example.org");
        // With only the email filled in, the send button stays disabled, because both the email
        // and the comment are needed.
        assertFalse(send.isEnabled());
        ((EditText) feedback.findViewById(R.id.comment)).setText("More jazz, please");
        assertTrue(send.isEnabled());
        send.performClick();
        // The thanks dialog is the signal that the send has finished, so the file is read only
        // after it appears.
        assertTrue(host.settle(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));

        String kept = new String(Files.readAllBytes(server.feedbackFile()), StandardCharsets.UTF_8);
        // The server keeps each message as an email line followed by the comment, each ending in a
        // newline.
        assertTrue(kept.contains("email: listener@example.org\nMore jazz, please\n"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(feedback.getString(R.string.feedback_thanks)));
    }

    @Test
    public void feedbackFromTheRatePromptRecordsTheAnswer() {
        // key_from_rate marks feedback reached from the rate prompt, and sending it must set
        // answered in the rate preferences and log a negative answer.
        ActivityFeedback feedback = host.launch(new Intent(host.app, ActivityFeedback.class)
                .putExtra("key_from_rate", true), ActivityFeedback.class);
        ((EditText) feedback.findViewById(R.id.email)).setText("listener@example.org");
        ((EditText) feedback.findViewById(R.id.comment)).setText("Crackles on high");
        feedback.findViewById(R.id.positive).performClick();
        // answered is written after the send completes, so the test waits for it rather than
        // reading it at once.
        assertTrue(host.settle(5000, () -> host.app.getSharedPreferences("rate", 0).getBoolean("answered", false)));
        assertTrue(logged("ec=rate_answer", "ea=negative", "el=true"));
    }

    @Test
    public void theBrowserLoadsItsPageAndSendsOtherLinksOut() {
        // The url extra carries a string resource id, not the address text, and the browser
        // resolves it to the feedback page.
        ActivityBrowser browser = host.launch(new Intent(host.app, ActivityBrowser.class)
                .putExtra("url", R.string.url_feedback), ActivityBrowser.class);
        WebView web = browser.findViewById(R.id.web_view);
        assertEquals("http://localhost:8642/feedback", shadowOf(web).getLastLoadedUrl());
        // false keeps the browser's own page inside the WebView, while true for another address
        // means the client took the link over.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8642/feedback"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8642/about"));
        // After one step, that link has left the app as an ACTION_VIEW intent.
        host.step();
        assertEquals(Intent.ACTION_VIEW, lastOther().getAction());
        assertEquals("http://localhost:8642/about", lastOther().getDataString());
    }

    @Test
    public void drawerButtonsWork() {
        ActivityTab tab = play("rock");
        DrawerLayout drawer = tab.findViewById(R.id.drawer_layout);
        // Choosing the station closed the drawer.
        assertTrue(host.settle(2000, () -> !drawer.isDrawerOpen(Gravity.START)));
        click(R.id.menu_button_open);
        // The drawer state is polled through settle after each button press rather than read
        // immediately.
        assertTrue(host.settle(2000, () -> drawer.isDrawerOpen(Gravity.START)));
        click(R.id.menu_button_close);
        assertTrue(host.settle(2000, () -> !drawer.isDrawerOpen(Gravity.START)));
        // isDrawerVisible also counts a drawer that is partly shown, so false means fully closed,
        // not merely not open.
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        click(R.id.slide_copyright);
        assertNull(prefs().getString(tab.getString(R.string.key_last_station), null));
        // The drawer's title, not the toolbar's logo of the same id.
        tab.getFragmentManager().findFragmentById(R.id.fragment_slide_menu).getView()
                .findViewById(R.id.menu_title).performClick();
        // Clicking the drawer's title brings up the rate dialog and logs it as shown from the
        // dialog.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tab.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
        assertTrue(logged("ec=rate_shown", "ea=dialog"));
        click(R.id.slide_menu_about);
        assertEquals("http://localhost:8642/about", lastOther().getDataString());
        click(R.id.slide_menu_settings);
        assertTrue(host.current() instanceof ActivitySettings);
    }

    @Test
    public void screensEventsAndExceptionsReachTheAnalyticsLog() {
        play("rock");
        click(R.id.share);
        IllegalStateException boom = new IllegalStateException("boom");
        BridanixApplication.getInstance().sendException(boom);
        // Playing rock records a screen view for the play controller, and share logs its popup
        // first and then a share event carrying the station name.
        assertTrue(logged("t=screenview", "cd=PlayViewController"));
        assertTrue(logged("t=event", "ec=share_popup_show", "ea=PlayViewController"));
        assertTrue(logged("t=event", "ec=share", "ea=rock"));
        // The expected description comes from the analytics library's own StandardExceptionParser
        // for the current thread's name, so the check does not fix its format, and exf=0 marks the
        // exception as not fatal.
        assertTrue(logged("t=exception", "exf=0", "exd="
                + new StandardExceptionParser(host.app, null).getDescription(Thread.currentThread().getName(), boom)));
    }

    /**
     * Opens the tab screen and then settings from the drawer, and the cast assumes that click made
     * settings the current activity.
     */
    private ActivitySettings openSettings() {
        openTab();
        click(R.id.slide_menu_settings);
        return (ActivitySettings) host.current();
    }

    private PreferenceFragment screen(ActivitySettings settings) {
        // The preference fragment occupies the settings activity's android.R.id.content.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the preference's row in the settings list. */
    private void clickPreference(ActivitySettings settings, int key) {
        Preference preference = screen(settings).findPreference(settings.getString(key));
        ListView list = screen(settings).getView().findViewById(android.R.id.list);
        // Rows are matched by identity against the adapter's items, because a preference's
        // position in the list is not known in advance.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // performItemClick with a null view goes through the list's item-click handling as
                // a tap on that row would.
                list.performItemClick(null, i, i);
                // The step lets effects posted by the click run before the caller asserts.
                host.step();
                return;
            }
        }
        // Reaching here means no row holds the preference, and the error names its key.
        throw new AssertionError("no row for " + preference.getKey());
    }

    private void assertChecked(ActivitySettings settings, int key, boolean checked) {
        // The cast limits this helper to checkbox preferences, and any other kind throws
        // ClassCastException.
        assertEquals(checked, ((CheckBoxPreference) screen(settings).findPreference(settings.getString(key))).isChecked());
    }
}
