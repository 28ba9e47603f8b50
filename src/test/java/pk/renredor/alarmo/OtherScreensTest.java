/*
 * Robolectric tests that drive the Settings, Feedback, FAQ and About screens through their views,
 * then check stored preferences, toasts, started activities and what a local BackendServer
 * received. Small helpers do the driving: touch opens a dialog by raw touch events, choose taps a
 * dialog row, setNetwork replaces the active network, and submit taps Submit and pumps the main
 * looper until the reply arrives. The tests share the default SharedPreferences, the shadowed
 * ConnectivityManager and the static DeviceUtils.source, which one test swaps and then restores.
 */
package pk.renredor.alarmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;

import backend.BackendServer;
import pk.renredor.alarmo.activity.AboutUsActivity;
import pk.renredor.alarmo.activity.FAQActivity;
import pk.renredor.alarmo.activity.FeedbackActivity;
import pk.renredor.alarmo.activity.MainActivity;
import pk.renredor.alarmo.activity.SettingsActivity;
import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.receiver.AlarmBroadcaster;

/** Settings, Feedback, FAQ and About us. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default store the screens write to, so a test can read back what a dialog stored
     * and can seed values before a screen opens.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Presses and releases the view as a finger would; the release opens the dialog. */
    private static AlertDialog touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // This is the most recently shown alert dialog, so if the touch opened none the caller
        // gets an older dialog or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The view is null, but the position and the adapter's own id reach the click listener as
        // a real tap would pass them.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private void setNetwork(int type) {
        // A negative type means no active network at all (null info). Any other value becomes a
        // connected NetworkInfo of that ConnectivityManager type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void settingsDialogsPreselectStoreAndShowChoicesAndTheRingingSideReadsThem() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView vibration = activity.findViewById(R.id.setting_notify_which_vibration);
        TextView shakes = activity.findViewById(R.id.setting_notify_which_shake_count);
        TextView complexity = activity.findViewById(R.id.setting_notify_which_complexity);
        // With nothing stored, the labels show the defaults: Medium, 30 and Medium.
        assertEquals("Medium 30 Medium", vibration.getText() + " " + shakes.getText() + " " + complexity.getText());

        AlertDialog dialog = touch(activity.findViewById(R.id.l_vib));
        // Row 1 is preselected, matching the stored Medium. Choosing row 2 closes the dialog and
        // stores and shows Fast.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        choose(dialog, 2);
        assertFalse(dialog.isShowing());
        assertEquals("Fast", prefs.getString("vibration_intensity", null));
        assertEquals("Fast", vibration.getText().toString());
        // A second view opens the same vibration list, which now preselects row 2 from the value
        // just stored.
        assertEquals(2, touch(activity.findViewById(R.id.imageButton10)).getListView().getCheckedItemPosition());

        dialog = touch(activity.findViewById(R.id.imageButton12));
        // The default 30 sits at row 2, and row 0 stores "10".
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        choose(dialog, 0);
        assertEquals("10", prefs.getString("shake_count", null));
        assertEquals("10", shakes.getText().toString());

        dialog = touch(activity.findViewById(R.id.l_math_complexity));
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dismissal runs through the looper, so it is idled before isShowing is checked. Negative
        // closes the dialog without writing a value.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(prefs.contains("math_complexity"));
        // This button opens the complexity list, and its row 2 stores Hard.
        choose(touch(activity.findViewById(R.id.imageButton13)), 2);
        assertEquals("Hard", prefs.getString("math_complexity", null));
        assertEquals("Hard", complexity.getText().toString());

        // Opened again, the screen shows what was stored; the ringing alarm gets the stored shake count.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Fast", ((TextView) activity.findViewById(R.id.setting_notify_which_vibration)).getText().toString());
        // A broadcast with an empty intent starts the ringing activity, which carries the stored
        // shake count in its extra.
        new AlarmBroadcaster().onReceive(app, new Intent());
        assertEquals("10", shadowOf(app).getNextStartedActivity().getStringExtra("no_of_shakes_done"));
    }

    @Test
    public void settingsPreselectionIgnoresCaseAndPutsUnknownValuesLast() {
        prefs.edit().putString("vibration_intensity", "slow").putString("math_complexity", "EASY")
                .putString("shake_count", "15").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(0, touch(activity.findViewById(R.id.l_vib)).getListView().getCheckedItemPosition());
        assertEquals(0, touch(activity.findViewById(R.id.l_math_complexity)).getListView().getCheckedItemPosition());
        assertEquals(4, touch(activity.findViewById(R.id.l_shake_count)).getListView().getCheckedItemPosition());
    }

    /** Clicks Submit and, when the progress dialog shows, waits until the answer has closed it. */
    private static String submit(FeedbackActivity activity) throws InterruptedException {
        // Cleared so the toast returned below comes from this click and not from an earlier
        // submit.
        ShadowToast.reset();
        activity.findViewById(R.id.bSubmit).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // When a check fails before sending, no showing progress dialog is found and the wait is
        // skipped.
        if (progress != null && progress.isShowing()) {
            // Waits up to 500 rounds of 20 ms, about 10 s. Each round idles the main looper so the
            // posted reply can dismiss the dialog.
            for (int i = 0; i < 500 && progress.isShowing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fails the test if no reply closed the dialog in time.
            assertFalse(progress.isShowing());
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackChecksInOrderThenSendsToTheServerAndRemembersTheEmail() throws Exception {
        // A local server on the fixed port records each posted JSON body in feedback. It is
        // stopped in finally so the port is free for later tests.
        BackendServer server = new BackendServer(BackendServer.PORT);
        try {
            FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            EditText email = activity.findViewById(R.id.eTextEmail);
            EditText details = activity.findViewById(R.id.eText);
            assertEquals("", email.getText().toString());
            setNetwork(-1);
            // The checks run in this order: network first, then details, then email. Each submit
            // fixes one problem and exposes the next.
            assertEquals("No internet connection.", submit(activity));
            setNetwork(ConnectivityManager.TYPE_WIFI);
            assertEquals("Please enter the details.", submit(activity));
            details.setText("App froze\nat 7");
            assertEquals("Please enter your email address.", submit(activity));
            email.setText("ann@example.com");
            assertEquals("Thank you for your feedback!", submit(activity));

            JSONObject sent = server.feedback.get(0).getJSONObject("feedback");
            // With nothing else touched, the type is feature and can_contact is 0.
            assertEquals("feature ann@example.com 0", sent.getString("type") + " " + sent.getString("email")
                    + " " + sent.getString("can_contact"));
            // The details arrive URL-encoded, so they are decoded once before the comparison.
            assertEquals("App froze+at 7", URLDecoder.decode(sent.getString("details"), "utf-8"));

            activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            // A fresh screen prefills the email stored by the previous send.
            assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.eTextEmail)).getText().toString());
            setNetwork(ConnectivityManager.TYPE_MOBILE);
            // The report radio changes the type to bug, the checkbox sets can_contact to 1, and a
            // mobile network is accepted as well as Wi-Fi.
            activity.findViewById(R.id.radio_report).performClick();
            activity.findViewById(R.id.checkBox1).performClick();
            ((EditText) activity.findViewById(R.id.eText)).setText("Snooze ignored");
            assertEquals("Thank you for your feedback!", submit(activity));
            sent = server.feedback.get(1).getJSONObject("feedback");
            assertEquals("bug 1", sent.getString("type") + " " + sent.getString("can_contact"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void feedbackShowsTheErrorToastWhenTheServerRefusesOrIsDown() throws Exception {
        // The field is static, so the original is kept here and restored both mid-test and in
        // finally, leaving other tests unaffected.
        String source = DeviceUtils.source;
        BackendServer server = new BackendServer(BackendServer.PORT);
        try {
            FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.eText)).setText("Crash");
            ((EditText) activity.findViewById(R.id.eTextEmail)).setText("bob@example.com");
            DeviceUtils.source = "";
            assertEquals("Could not send feedback. Please try again.", submit(activity));
            // With an empty source the server refuses the feedback and records nothing, yet the
            // same error toast is shown.
            assertTrue(server.feedback.isEmpty());
            DeviceUtils.source = source;
            server.stop();
            // With the server stopped the connection fails and the same toast appears. The email
            // is still stored afterwards.
            assertEquals("Could not send feedback. Please try again.", submit(activity));
            assertEquals("bob@example.com", prefs.getString("emailFeedback", null));
        } finally {
            DeviceUtils.source = source;
            server.stop();
        }
    }

    @Test
    public void faqLoadsThePageWithNetworkAndItsMenuOpensFeedbackOrClosesTheScreen() {
        FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, web.getVisibility());
        // No setNetwork call was made, so the shadow's default active network is used and the page
        // loads.
        assertEquals("https://apps.vendor.example/app/alarmo/faq/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.rlError).getVisibility());

        // clickMenuItem returns true only when the screen handled the item. The feedback item
        // starts FeedbackActivity without finishing this screen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.feedback));
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        // Up (home) finishes the FAQ screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void faqShowsTheErrorLayoutWithoutNetworkOrOnAnotherNetworkType() {
        // Both no network (-1) and a connected ethernet network lead to the error layout, and the
        // page is never loaded.
        for (int type : new int[]{-1, ConnectivityManager.TYPE_ETHERNET}) {
            setNetwork(type);
            FAQActivity activity = Robolectric.buildActivity(FAQActivity.class).setup().get();
            WebView web = activity.findViewById(R.id.webview);
            assertEquals(View.GONE, web.getVisibility());
            assertNull(shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rlError).getVisibility());
        }
    }

    @Test
    public void aboutUsOpensFromTheDrawerShowsNameAndVersionAndUpClosesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about_us, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), intent.getComponent().getClassName());

        // The started intent is passed on so the About screen opens as it would from the drawer.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        // The About screen's text is the first child of its content view.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Alarmo\nVersion 1.0", text.getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
