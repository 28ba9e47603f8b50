/*
 * Exercises MainActivity's home screen under Robolectric. Alarms and snooze copies are inserted
 * with store and storeSnoozeCopy, start builds the activity and drains the main looper, and the
 * tests read list rows, the next-alarm label, the shadow AlarmManager's next trigger, and the
 * intents or dialogs the screen opens. Touch-driven buttons are pressed with tap, drawer items
 * with pick, which also waits out the drawer's closing slide, and share dialog rows with share.
 * MainActivity keeps its exit dialog in a static field that outlives an activity, so newProcess
 * clears it by reflection before every test. Expected times are built from the current clock
 * through dayAfter, timeIn, onlyOn and at.
 */
package pk.renredor.alarmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import pk.renredor.alarmo.activity.AboutUsActivity;
import pk.renredor.alarmo.activity.AddAlarmActivity;
import pk.renredor.alarmo.activity.FAQActivity;
import pk.renredor.alarmo.activity.FeedbackActivity;
import pk.renredor.alarmo.activity.MainActivity;
import pk.renredor.alarmo.activity.SettingsActivity;
import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.alarm.Alarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for every test, so db is reopened each time, on the same database
     * the activity reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmDatabase db = new AlarmDatabase(app);

    /** Each test is a new process of the app, which starts without the static exit dialog. */
    @Before
    public void newProcess() throws Exception {
        // If the field is renamed, every test fails here with NoSuchFieldException before its body
        // runs.
        Field exitDialog = MainActivity.class.getDeclaredField("exitDialog");
        exitDialog.setAccessible(true);
        // A null target is how a static field is set; the null value removes any dialog an earlier
        // test's activity left behind.
        exitDialog.set(null, null);
    }

    @Test
    public void startsOnEmptyDatabaseWithNoAlarmTextAndDrawerMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView noAlarm = activity.findViewById(R.id.tvNoAlarm);
        assertEquals(View.VISIBLE, noAlarm.getVisibility());
        // On an empty database the placeholder text shows and the next-alarm label is hidden.
        assertEquals("No alarm set", noAlarm.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNextAlarm).getVisibility());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(R.id.nav_home, drawer.getItem(0).getItemId());
        assertTrue(drawer.getItem(0).isChecked());
        assertTrue(drawer.findItem(R.id.nav_about_us).isVisible());
        // The caution item stays hidden unless the vendor screen checked in the last test exists.
        assertFalse(drawer.findItem(R.id.nav_caution).isVisible());
        // Nothing registers that screen here, so no note dialog opens on start.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startListsStoredAlarmsWithoutHiddenCopies() {
        // Status "1" gives a ticked row and "0" an unticked one. These rows get ids 1, 2 and 3 in
        // insertion order.
        store("Nap", "0:30", "0000000", "default", "1");
        store("Work", "13:45", "1111100", "shake", "1");
        store("Gym", "7:5", "1111111", "math", "0");
        // A hidden copy of alarm 1 is stored to check that the list leaves copies out.
        storeSnoozeCopy("1", "0:35");

        MainActivity activity = start();

        ListView list = activity.findViewById(R.id.listView);
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoAlarm).getVisibility());
        // Header and footer views are subtracted, so only alarm rows are counted: three, with the
        // copy left out.
        assertEquals(3, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // "0:30" becomes "12:30 AM", no flags read "Never", Monday to Friday is spelled out, and
        // all seven read "Everyday". The off icon follows the off method.
        assertRow(row(activity, 0), "12:30 AM Nap Never", R.drawable.default_alarm_list, true);
        assertRow(row(activity, 1), "01:45 PM Work Mon, Tue, Wed, Thu, Fri", R.drawable.shake_list, true);
        assertRow(row(activity, 2), "07:05 AM Gym Everyday", R.drawable.solve_math_problem_list_new, false);
        // Only the prefix is checked because the rest depends on the current clock.
        assertTrue(nextAlarmLabel(activity).startsWith("Next Alarm: "));
    }

    @Test
    public void tickTogglesStatusDropsSnoozeCopiesAndReschedules() {
        // Work rings only on tomorrow's weekday at 7:05 and gets id 1; Soon gets id 2 and its copy
        // id 3.
        store("Work", "7:5", onlyOn(dayAfter(1)), "default", "1");
        String soon = timeIn(5);
        store("Soon", soon, "0000000", "default", "1");
        storeSnoozeCopy("2", timeIn(10));
        MainActivity activity = start();
        // Row 1 is Soon, id 2, because rows follow insertion order.
        View tick = row(activity, 1).findViewById(R.id.imageButton);

        // Unticking switches Soon off, deletes its snooze copy and reschedules, so Work tomorrow
        // becomes the next alarm.
        tick.performClick();
        assertEquals("0", db.getAlarm("2").status);
        assertNull(db.getAlarm("3"));
        assertEquals(at(dayAfter(1), 7, 5), nextTrigger());
        assertEquals("Next Alarm: Tomorrow 07:05 AM", nextAlarmLabel(activity));

        // Ticking again switches Soon back on. The trigger is compared as "H:M" because stored
        // times have no seconds.
        tick.performClick();
        assertEquals("1", db.getAlarm("2").status);
        assertEquals(soon, timeOf(nextTrigger()));
    }

    @Test
    public void nextAlarmLabelReadsTodayOrWeekdayOrNoneScheduled() {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 5);
        store("Soon", hm(soon), "0000000", "default", "1");
        Calendar inThreeDays = dayAfter(3);
        store("Later", "7:5", onlyOn(inThreeDays), "default", "1");
        MainActivity activity = start();
        // Five minutes from now can cross midnight, so the expected label says Tomorrow in that
        // case.
        String day = soon.get(Calendar.DATE) == dayAfter(0).get(Calendar.DATE) ? "Today" : "Tomorrow";
        // "hh:mm a" gives the padded 12-hour time with AM or PM in the default locale, the same
        // form the label uses.
        assertEquals("Next Alarm: " + day + " " + new SimpleDateFormat("hh:mm a").format(soon.getTime()),
                nextAlarmLabel(activity));

        // With Soon off, the next alarm is three days ahead and is named by its short weekday.
        row(activity, 0).findViewById(R.id.imageButton).performClick();
        assertEquals("Next Alarm: " + inThreeDays.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT,
                Locale.getDefault()) + " 07:05 AM", nextAlarmLabel(activity));

        row(activity, 1).findViewById(R.id.imageButton).performClick();
        // With both alarms off the label reads the "none" text, and nothing is left in
        // AlarmManager.
        assertEquals("No alarm scheduled", nextAlarmLabel(activity));
        assertNull(nextScheduled());
    }

    @Test
    public void rowClickOpensThatAlarmForEditingAndAddButtonOpensNewAlarm() {
        store("First", "7:5", "0000000", "default", "1");
        store("Second", "8:0", "0000000", "default", "1");
        MainActivity activity = start();

        View secondRow = row(activity, 1);
        ListView list = activity.findViewById(R.id.listView);
        // The position includes the list's header offset, which is passed to performItemClick
        // along with the row's item id.
        int position = list.getPositionForView(secondRow);
        list.performItemClick(secondRow, position, list.getItemIdAtPosition(position));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), edit.getComponent().getClassName());
        // The row opens AddAlarmActivity with its alarm id as a string and a "second_screen"
        // message.
        assertEquals("2", edit.getStringExtra("id"));
        assertEquals("second_screen", edit.getStringExtra("message"));

        tap(activity.findViewById(R.id.button2));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens the same screen without an id, which marks a new alarm.
        assertFalse(add.hasExtra("id"));
    }

    @Test
    public void quickAlarmAddsMinutesWithCarryAndStoresOneOffAlarm() {
        MainActivity activity = start();
        Dialog dialog = openQuickAlarm(activity);
        TextView shown = dialog.findViewById(R.id.textView22);

        // Minutes carry into hours: 5 + 60 shows "+01:05".
        tap(dialog.findViewById(R.id.five));
        tap(dialog.findViewById(R.id.sixty));
        assertEquals("+01:05", shown.getText().toString());
        tap(dialog.findViewById(R.id.reset));
        assertEquals("+00:00", shown.getText().toString());
        // After reset the sum starts from zero again: 30 + 15 shows "+00:45".
        tap(dialog.findViewById(R.id.thirty));
        tap(dialog.findViewById(R.id.fifteen));
        assertEquals("+00:45", shown.getText().toString());
        // s_v switches vibration on for the quick alarm; the stored vibration "1" below reflects
        // it.
        tap(dialog.findViewById(R.id.s_v));
        // The window brackets the OK tap. The lower bound allows a minute's slack because the
        // stored time drops seconds, so the trigger can fall up to a minute before now plus 45
        // minutes.
        long before = System.currentTimeMillis() + 45 * 60000L;
        tap(dialog.findViewById(R.id.dialog_quick_ok));
        long after = System.currentTimeMillis() + 45 * 60000L;

        assertFalse(dialog.isShowing());
        Alarm stored = db.getAlarm("1");
        // A quick alarm is silent, vibrates as set, stops the default way, is switched on and
        // repeats on no day.
        assertEquals("silent 1 default 1 0000000", stored.ringtoneType + " " + stored.vibration + " "
                + stored.offMethod + " " + stored.status + " " + days(stored));
        long trigger = nextTrigger();
        assertTrue(trigger > before - 60000 && trigger <= after);
        // The scheduled trigger comes from the stored time, so both give the same "H:M".
        assertEquals(stored.time, timeOf(trigger));
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoAlarm).getVisibility());

        // Vibrate stays on, and the next dialog shows it.
        dialog = openQuickAlarm(activity);
        // The vibration choice carries over to the next dialog, which opens with the vibration
        // icon.
        assertEquals(R.drawable.vibration, icon(dialog.getWindow().getDecorView(), R.id.s_v));
        // Pressed without adding any minutes, OK stores no second alarm.
        tap(dialog.findViewById(R.id.dialog_quick_ok));
        assertNull(db.getAlarm("2"));
    }

    @Test
    public void drawerItemsStartWhatTheHandlerNamesAndCloseTheDrawer() {
        MainActivity activity = start();

        // The upgrade item opens the settings screen, as its handler names it.
        assertEquals(SettingsActivity.class.getName(), pick(activity, R.id.nav_upgrade).getComponent().getClassName());
        assertEquals(FeedbackActivity.class.getName(), pick(activity, R.id.nav_feedback).getComponent().getClassName());
        assertEquals(FAQActivity.class.getName(), pick(activity, R.id.nav_faq).getComponent().getClassName());
        assertEquals(AboutUsActivity.class.getName(), pick(activity, R.id.nav_about_us).getComponent().getClassName());
        // These two items start view intents whose data is the store address.
        assertEquals(app.getString(R.string.play_store_url), pick(activity, R.id.nav_other_apps).getDataString());
        assertEquals("market://details?id=pk.renredor.alarmo", pick(activity, R.id.nav_rate).getDataString());
        // Share starts no activity, so pick returns null; it opens a dialog with two choices
        // instead.
        assertNull(pick(activity, R.id.nav_share));
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertEquals(2, ((AlertDialog) share).getListView().getCount());
    }

    @Test
    public void rateFallsBackToTheStorePageWithoutAStoreApp() {
        // checkActivities makes startActivity throw when no installed activity resolves the
        // intent, so the store-app address fails and the screen falls back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Only an https viewer is registered, so the web store page resolves while the store-app
        // scheme does not.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        MainActivity activity = start();

        assertEquals("https://play.google.com/store/apps/details?id=pk.renredor.alarmo",
                pick(activity, R.id.nav_rate).getDataString());
    }

    @Test
    public void shareSendsToFacebookAppOrSharerPageOrChooser() throws Exception {
        MainActivity activity = start();
        String appUrl = app.getString(R.string.app_url);

        // With no app installed that handles text sends in the social app's package, row 0 opens
        // the web sharer page with the app URL as its parameter.
        Intent sharer = share(activity, 0);
        assertEquals(Intent.ACTION_VIEW, sharer.getAction());
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + appUrl, sharer.getDataString());

        // Row 1 wraps an ACTION_SEND text in a chooser so the user can pick any app; the text ends
        // with "Try now", a newline and the app URL.
        Intent chooser = share(activity, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Try now\n" + appUrl));

        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.Share");
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        // Registering a text/plain ACTION_SEND handler in that package makes row 0 send directly
        // to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, text);
        Intent toApp = share(activity, 0);
        assertEquals(Intent.ACTION_SEND, toApp.getAction());
        assertEquals("com.facebook.katana", toApp.getPackage());
        // The direct send carries only the app URL, without the longer message the chooser text
        // has.
        assertEquals(appUrl, toApp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backShowsExitDialogCancelKeepsAppOkEndsIt() {
        // A screen opened after an earlier one was destroyed shows its own exit dialog.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        MainActivity activity = start();

        activity.onBackPressed();
        // The dialog is read through the static getter, which is why newProcess resets the field
        // before each test.
        Dialog exit = MainActivity.getExitDialog();
        assertTrue(exit.isShowing());
        // The dialog belongs to the live activity, not to the one destroyed above.
        assertEquals(activity, exit.getOwnerActivity());
        tap(exit.findViewById(R.id.exit_cancel));
        assertFalse(exit.isShowing());
        // Cancel only closes the dialog; the activity keeps running.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        SecurityManager old = System.getSecurityManager();
        // The test installs its own exit trap here instead of using exitCode. Its message carries
        // the status for the check below.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        String exited = null;
        try {
            tap(exit.findViewById(R.id.exit_ok));
        } catch (SecurityException e) {
            exited = e.getMessage();
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals("exit 0", exited);
        // OK finishes the activity before it ends the process with status 0.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void protectedAppsNoteShowsOnceWhereTheVendorScreenExists() {
        // Registering the vendor's protect screen is what makes the caution item and its note
        // appear.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        MainActivity vendor = start();
        assertTrue(caution(vendor).isVisible());
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        // The negative button closes the note; idling lets the dismissal run before isShowing is
        // read.
        note.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(note.isShowing());

        // Resetting the shadow dialogs makes a note from the second start show up as new.
        ShadowDialog.reset();
        MainActivity again = start();
        // The note opens once; a later start doesn't show it again.
        assertNull(ShadowDialog.getLatestDialog());
        // The drawer's caution item opens the note on demand.
        pick(again, R.id.nav_caution);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * This uses the shorter Alarm constructor: same ringtone, vibration "1", and the given off
     * method and status. days follows save's rule of seven flags, Monday first.
     */
    private void store(String title, String time, String days, String offMethod, String status) {
        String[] d = days.split("");
        db.insertAlarm(new Alarm(title, time, d[0], d[1], d[2], d[3], d[4], d[5], d[6],
                "content://settings/system/ringtone", "ringtone", "1", offMethod, "5", "5", status));
    }

    /** A snooze copy of alarm parentId, as the ringing screen stores it. */
    private void storeSnoozeCopy(String parentId, String time) {
        // A hidden copy tied to parentId and dated today through the shared day helper, matching
        // the date form the app writes.
        Alarm copy = new Alarm("", "", time, "0", "0", "0", "0", "0", "0", "0", "", "ringtone", "1",
                "default", "5", "5", "1", "1", parentId, AlarmRingingTest.day(0));
        db.insertAlarm(copy);
    }

    private static MainActivity start() {
        // setup takes the activity through create, start and resume; idling then runs what those
        // posted, such as label updates and the note dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The buttons react to touch, as a finger gives it. */
    private static void tap(View view) {
        // Both events carry the current uptime as their down and event times, so the press reads
        // as a zero-length tap at (1,1).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The alarm row at index, past the list's empty header view. */
    private static View row(MainActivity activity, int index) {
        ListView list = activity.findViewById(R.id.listView);
        // The list has a header view, so alarm index 0 is child getHeaderViewsCount(). getChildAt
        // only sees rows that are laid out.
        return list.getChildAt(list.getHeaderViewsCount() + index);
    }

    private static void assertRow(View row, String texts, int offIcon, boolean ticked) {
        // The four texts are joined with single spaces, so a title that contains spaces cannot be
        // told apart from the days text.
        assertEquals(texts, text(row, R.id.tv_time) + " " + text(row, R.id.tv_am_pm) + " "
                + text(row, R.id.tv_title) + " " + text(row, R.id.tv_days));
        assertEquals(offIcon, icon(row, R.id.imageButton3));
        assertEquals(ticked ? R.drawable.home_icon_listview_checkbox_with_tick
                : R.drawable.home_icon_listview_checkbox_without_tick, icon(row, R.id.imageButton));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(View parent, int id) {
        // The shadow records which resource id built the drawable, so icons are compared by
        // resource, not by pixels.
        return shadowOf(((ImageButton) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String nextAlarmLabel(MainActivity activity) {
        return text(activity, R.id.tvNextAlarm);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog openQuickAlarm(MainActivity activity) {
        // The rows hold an imageButton3 too; the quick alarm one sits beside the add button.
        tap(((View) activity.findViewById(R.id.button2).getParent()).findViewById(R.id.imageButton3));
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the drawer, picks the item and checks the drawer closed; returns the started intent. */
    private static Intent pick(MainActivity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is fully open after a single idle.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // The host draws no frames, and the drawer slides shut from computeScroll on each frame.
        for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Null when the item's handler started no activity, as with share.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static android.view.MenuItem caution(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_caution);
    }

    /** Share from the toolbar action and choose row which (0 Facebook, 1 Other Apps). */
    private static Intent share(MainActivity activity, int which) {
        // The share action is clicked through the menu, and its dialog is then taken as the latest
        // one.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Idling lets the list lay out its rows, so getChildAt returns a view.
        idle();
        // Position and id both get which, so row 0 and 1 keep their fixed meaning.
        rows.performItemClick(rows.getChildAt(which), which, which);
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowAlarmManager.ScheduledAlarm nextScheduled() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private long nextTrigger() {
        // This is the raw trigger in milliseconds of the alarm that fires first; callers compare
        // it exactly or turn it into "H:M".
        return nextScheduled().triggerAtTime;
    }

    private static String days(Alarm a) {
        // The flags are joined Monday first, matching the days form store and save take.
        return a.dayMon + a.dayTue + a.dayWed + a.dayThu + a.dayFri + a.daySat + a.daySun;
    }

    /** Stored time form, "H:M" without padding. */
    private static String hm(Calendar c) {
        // Nothing is padded, so 07:05 becomes "7:5", the form stored rows use.
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    private static String timeIn(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Minutes are added on the calendar, so a time past midnight wraps into the next day's
        // "H:M".
        return hm(c);
    }

    private static String timeOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Turns a trigger back into "H:M", so only hour and minute are compared and the seconds
        // are dropped.
        return hm(c);
    }

    private static Calendar dayAfter(int days) {
        Calendar c = Calendar.getInstance();
        // Days are added to the current moment, so the time of day is the current one.
        c.add(Calendar.DATE, days);
        return c;
    }

    /** Day flags, Monday first, set only on that calendar day's weekday. */
    private static String onlyOn(Calendar day) {
        char[] flags = "0000000".toCharArray();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 modulo 7 maps Monday 2 to index
        // 0, Saturday 7 to 5 and Sunday 1 to 6.
        flags[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7] = '1';
        return new String(flags);
    }

    private static long at(Calendar day, int hour, int minute) {
        // The argument is cloned, so the caller's Calendar is left unchanged.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed because alarms are stored to the minute and trigger
        // at its start.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
