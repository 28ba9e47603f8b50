/*
 * Robolectric tests that drive the add and edit alarm screen through simulated taps on its rows,
 * dialogs and buttons. Each test then checks the labels the screen shows, the rows AlarmDatabase
 * holds afterwards and the next alarm handed to AlarmManager. Rows are seeded through store and
 * read back through rows as one space-joined string each. Each test builds its screen from
 * MainActivity's started intent or directly through openNew or openEdit. The TitledRingtones
 * shadow gives system ringtones a predictable title, and the @Before hook lets the shadowed
 * MediaPlayer prepare asset sources so that ringtone previews can play.
 */
package pk.renredor.alarmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pk.renredor.alarmo.activity.AddAlarmActivity;
import pk.renredor.alarmo.activity.MainActivity;
import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.alarm.Alarm;

/**
 * Add, edit and delete an alarm on AddAlarmActivity, as MainActivity opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddAlarmActivityTest.TitledRingtones.class)
public class AddAlarmActivityTest {

    /** Host part: under Robolectric getRingtone returns null; here a ringtone titled by its URI. */
    @Implements(RingtoneManager.class)
    public static class TitledRingtones {
        @Implementation
        protected static Ringtone getRingtone(Context context, Uri uri) {
            Ringtone ringtone = new Ringtone(context, true);
            ReflectionHelpers.setField(ringtone, "mTitle", "Tone " + uri.getLastPathSegment());
            return ringtone;
        }
    }

    /**
     * Application context used to open the same database and AlarmManager that the screens write
     * to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: every data source reports a 1000 ms duration and a zero preparation
     * delay, so a preview player reaches the playing state at once.
     */
    @Before
    public void assetsPlay() {
        // Host part: ShadowMediaPlayer needs media info for the preview's asset data source.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Follows the full path from the main screen's add button: the intent MainActivity starts is
     * reused to build AddAlarmActivity, every choice is made through its dialogs, and Save must
     * both store the row and schedule it.
     */
    @Test
    public void newAlarmFromMainScreenIsStoredWithTheChosenValuesAndScheduled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.button2));
        AddAlarmActivity add = Robolectric.buildActivity(AddAlarmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        pickTime(add, 7, 5);
        // The picker's 7 and 5 show zero-padded in 12-hour form, while the time stored below is
        // "7:5".
        assertEquals("07:05 AM", text(add, R.id.textView17));
        Dialog days = openDays(add);
        // day_1 and repeat_dialogue_3 tick Monday and Wednesday, which are stored as "1010000" in
        // Monday-to-Sunday order.
        tap(days.findViewById(R.id.day_1));
        tap(days.findViewById(R.id.repeat_dialogue_3));
        tap(days.findViewById(R.id.repeat_dialogue_ok));
        assertEquals("Mon, Wed", text(add, R.id.textView18));
        Dialog loud = openList(add, R.id.ringtone_dialog_loudRingtone);
        assertEquals("Loud Ringtones", ((TextView) loud.findViewById(R.id.textView16)).getText().toString());
        // Rows of the ringtone list carry their number as view id, so id 3 picks loud ringtone 3;
        // clicking it starts the preview player that is read next.
        loud.findViewById(R.id.dynamic).findViewById(3).performClick();
        // Reads the screen's private preview player by its field name.
        MediaPlayer preview = ReflectionHelpers.getField(add, "mediaPlayer");
        assertTrue(preview.isPlaying());
        tap(loud.findViewById(R.id.loud_ringtone_ok));
        // OK must stop the preview before the list closes.
        assertFalse(preview.isPlaying());
        assertEquals("Ringtone 3", text(add, R.id.textView19));
        // l4 turns vibration on, as the "1" after "loud" in the stored row shows; l5 then opens
        // the alarm-off method dialog.
        tap(add.findViewById(R.id.l4));
        tap(add.findViewById(R.id.l5));
        Dialog method = ShadowDialog.getLatestDialog();
        tap(method.findViewById(R.id.method_shake));
        tap(method.findViewById(R.id.method_ok));
        assertEquals("Shake", text(add, R.id.textView21));
        ((EditText) add.findViewById(R.id.editText6)).setText("Gym");
        tap(add.findViewById(R.id.button3));

        assertTrue(add.isFinishing());
        // Read as id 1, title Gym, time 7:5, days, ringtone 3, type loud, vibration 1, method
        // shake, status 1 (on) and hidden 0.
        assertEquals(Arrays.asList("1 Gym 7:5 1010000 3 loud 1 shake 1 0"), rows());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmManager().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        // The first trigger falls on whichever of Monday or Wednesday comes next, so either day is
        // accepted.
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY).contains(at.get(Calendar.DAY_OF_WEEK)));
    }

    @Test
    public void editFromItsRowLoadsTheAlarmAndSaveUpdatesThatRowSwitchesItOnAndDropsItsSnoozeCopies() throws Exception {
        // Waits out 23:58 and 23:59 so the 23:59 snooze copies below are still ahead of now when
        // Save reschedules.
        snoozeCopiesAt2359StayAhead();
        // Ids follow insert order, 1 to 4; rows 3 and 4 are hidden snooze copies whose ref_id
        // points at alarms 1 and 2. Alarm 1 starts switched off (status 0).
        store("Work", "6:30", "1111100", "2", "melody", "1", "math", "0", "0", "");
        store("Other", "8:15", "0000000", "", "silent", "0", "default", "1", "0", "");
        store("Work", "23:59", "0000000", "2", "melody", "1", "math", "1", "1", "1");
        store("Other", "23:59", "0000000", "", "silent", "0", "default", "1", "1", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // Position 1 opens alarm 1, Work, as the texts asserted below confirm.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AddAlarmActivity edit = Robolectric.buildActivity(AddAlarmActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("Edit Alarm", edit.getSupportActionBar().getTitle().toString());
        assertTrue(edit.findViewById(R.id.button4).isShown());
        // Melody ringtone "2" shows as "Ringtone 2" and method math as "Solve math problems".
        assertEquals(Arrays.asList("06:30 AM", "Mon, Tue, Wed, Thu, Fri", "Ringtone 2", "Solve math problems", "Work"),
                texts(edit));
        ((EditText) edit.findViewById(R.id.editText6)).setText("Work late");
        pickTime(edit, 21, 0);
        assertEquals("09:00 PM", text(edit, R.id.textView17));
        tap(edit.findViewById(R.id.button3));

        assertTrue(edit.isFinishing());
        // Saving rewrote row 1 with the new title and time, set its status from 0 to 1 and removed
        // its snooze copy, row 3, while row 4, the copy of alarm 2, stays. An empty ringtone
        // leaves a double space.
        assertEquals(Arrays.asList("1 Work late 21:0 1111100 2 melody 1 math 1 0",
                "2 Other 8:15 0000000  silent 0 default 1 0", "4 Other 23:59 0000000  silent 0 default 1 1"), rows());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheRowAndItsSnoozeCopyAndReschedulesTheRest() throws Exception {
        snoozeCopiesAt2359StayAhead();
        store("Early", "6:00", "0000000", "", "silent", "0", "default", "1", "0", "");
        store("Late", "22:45", "0000000", "", "silent", "0", "default", "1", "0", "");
        store("Early", "23:59", "0000000", "", "silent", "0", "default", "1", "1", "1");
        // Opens the edit screen straight from an intent, so nothing has been scheduled yet.
        AddAlarmActivity edit = openEdit("1");

        tap(edit.findViewById(R.id.button4));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to delete this alarm?", ((TextView) confirm.findViewById(R.id.textView2)).getText().toString());
        // Cancel only closes the dialog: the screen stays open, all three rows remain and
        // AlarmManager still holds nothing.
        confirm.findViewById(R.id.exit_cancel).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(edit.isFinishing());
        assertEquals(3, rows().size());
        assertNull(alarmManager().peekNextScheduledAlarm());

        tap(edit.findViewById(R.id.button4));
        // Confirming deletes alarm 1 together with its snooze copy, row 3, and then reschedules
        // what is left.
        confirm.findViewById(R.id.exit_ok).performClick();

        assertTrue(edit.isFinishing());
        assertEquals(Arrays.asList("2 Late 22:45 0000000  silent 0 default 1 0"), rows());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmManager().peekNextScheduledAlarm().getTriggerAtMs());
        // With the 6:00 alarm gone, Late's 22:45 is the only alarm left to schedule.
        assertEquals("22:45", new SimpleDateFormat("HH:mm").format(at.getTime()));
    }

    @Test
    public void daysDialogAllDaysBoxSetsAndClearsAllSevenAndTheLabelFollows() {
        AddAlarmActivity add = openNew();

        Dialog days = openDays(add);
        // The all-days box is clicked directly, while the day rows respond to touch events through
        // tap.
        days.findViewById(R.id.cb_all_days_selection).performClick();
        tap(days.findViewById(R.id.repeat_dialogue_ok));
        assertEquals("Everyday", text(add, R.id.textView18));

        // Reopening shows the stored choice: the box stays ticked, and unticking Sunday (day_7)
        // clears it, leaving Monday to Saturday.
        days = openDays(add);
        CheckBox allDays = days.findViewById(R.id.cb_all_days_selection);
        assertTrue(allDays.isChecked());
        tap(days.findViewById(R.id.day_7));
        assertFalse(allDays.isChecked());
        tap(days.findViewById(R.id.repeat_dialogue_ok));
        assertEquals("Mon, Tue, Wed, Thu, Fri, Sat", text(add, R.id.textView18));

        days = openDays(add);
        // Two clicks first tick all seven days and then clear them, so the label falls back to
        // "Never".
        days.findViewById(R.id.cb_all_days_selection).performClick();
        days.findViewById(R.id.cb_all_days_selection).performClick();
        tap(days.findViewById(R.id.repeat_dialogue_ok));
        assertEquals("Never", text(add, R.id.textView18));

        days = openDays(add);
        // repeat_dialogue_6 is Saturday and day_7 is Sunday, stored as the last two digits of
        // "0000011".
        tap(days.findViewById(R.id.repeat_dialogue_6));
        tap(days.findViewById(R.id.day_7));
        tap(days.findViewById(R.id.repeat_dialogue_ok));
        assertEquals("Sat, Sun", text(add, R.id.textView18));
        tap(add.findViewById(R.id.button3));
        // Robolectric gives each test a fresh application, so the saved alarm is the only row.
        assertTrue(rows().get(0).contains(" 0000011 "));
    }

    @Test
    public void cancelOnTheDaysListAndOffMethodDialogsKeepsTheEarlierChoice() {
        AddAlarmActivity add = openNew();
        Dialog days = openDays(add);
        tap(days.findViewById(R.id.day_1));
        // Cancel drops the Monday tick made while the dialog was open.
        tap(days.findViewById(R.id.repeat_dialogue_cancel));
        // Runs what the cancel posted to the main looper before the label is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Never", text(add, R.id.textView18));

        Dialog loud = openList(add, R.id.ringtone_dialog_loudRingtone);
        loud.findViewById(R.id.dynamic).findViewById(3).performClick();
        tap(loud.findViewById(R.id.loud_ringtone_ok));
        loud = openList(add, R.id.ringtone_dialog_loudRingtone);
        // Cancelling a reopened list keeps the ringtone confirmed earlier rather than clearing it.
        tap(loud.findViewById(R.id.loud_ringtone_cancel));
        ShadowLooper.idleMainLooper();
        assertEquals("Ringtone 3", text(add, R.id.textView19));

        tap(add.findViewById(R.id.l5));
        Dialog method = ShadowDialog.getLatestDialog();
        tap(method.findViewById(R.id.method_shake));
        tap(method.findViewById(R.id.method_cancel));
        ShadowLooper.idleMainLooper();
        assertEquals("Default", text(add, R.id.textView21));

        tap(add.findViewById(R.id.button3));
        // No days, loud ringtone 3, vibration 0 and the default method; the row itself serves as
        // the failure message.
        assertTrue(rows().get(0), rows().get(0).contains(" 0000000 3 loud 0 default "));
    }

    @Test
    public void systemRingtonePickerResultIsShownAndStoredWhileACancelledPickKeepsSilent() {
        AddAlarmActivity add = openNew();
        // l3 opens the ringtone-source dialog; Silent closes it and sets the label directly.
        tap(add.findViewById(R.id.l3));
        Dialog options = ShadowDialog.getLatestDialog();
        tap(options.findViewById(R.id.ringtone_dialog_silent));
        assertFalse(options.isShowing());
        assertEquals("Silent", text(add, R.id.textView19));

        ShadowActivity.IntentForResult pick = openPicker(add, R.id.ringtone_dialog_ringtone);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        // A cancelled pick closes the source dialog and keeps the earlier Silent choice.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Silent", text(add, R.id.textView19));

        pick = openPicker(add, R.id.ringtone_dialog_ringtone);
        // The picked URI comes back in RingtoneManager's extra and is titled by the
        // TitledRingtones shadow, so segment 7 reads "Tone 7".
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone 7", text(add, R.id.textView19));
        tap(add.findViewById(R.id.button3));
        // The URI itself is stored as the ringtone, with type "ringtone".
        assertTrue(rows().get(0).contains(" content://media/internal/audio/media/7 ringtone "));
    }

    @Test
    public void musicOpensOnlyBehindTheStoragePermission() {
        AddAlarmActivity add = openNew();
        PackageManager pm = add.getPackageManager();
        // While a rationale is due, the Music row only shows a toast and requests nothing.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        tap(add.findViewById(R.id.l3));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ringtone_dialog_music));
        assertEquals("Please grant the Read_Extenal_Storage permission to Alarmo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getLastRequestedPermission());

        // Without a rationale, the screen requests the permission with request code 6.
        shadowOf(pm).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ringtone_dialog_music));
        assertEquals(6, shadowOf(add).getLastRequestedPermission().requestCode);
        // Drains any activity started so far, so the check after the denial sees only what the
        // denial starts.
        shadowOf(add).getNextStartedActivityForResult();
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Results are delivered by hand here; a denial must open no picker.
        add.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(add).getNextStartedActivityForResult());

        // The permission is also granted on the shadow, so later checks find it held.
        shadowOf(add.getApplication()).grantPermissions(asked);
        add.onRequestPermissionsResult(6, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // After a grant the music picker opens on the external audio collection, and the chosen
        // song's URI becomes the label.
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri song = Uri.parse("content://media/external/audio/media/42");
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(song));
        assertEquals(song.toString(), text(add, R.id.textView19));

        // Once granted, the picker opens at once.
        assertEquals(Intent.ACTION_PICK, openPicker(add, R.id.ringtone_dialog_music).intent.getAction());
        tap(add.findViewById(R.id.button3));
        // Stored with type "music".
        assertTrue(rows().get(0).contains(" " + song + " music "));
    }

    @Test
    public void withoutChoicesSaveStoresNowPlusTenMinutesAndTheMelodyNumber() {
        // Now is read before and after the screen runs, so a minute boundary crossed during the
        // test still matches one of the two times.
        Calendar before = Calendar.getInstance();
        AddAlarmActivity add = openNew();
        // Skips the time label, which depends on now, and checks the days, ringtone and method
        // labels and the empty title.
        assertEquals(Arrays.asList("Never", "Default", "Default", ""), texts(add).subList(1, 5));
        Dialog melody = openList(add, R.id.ringtone_dialog_melodyRingtone);
        assertEquals("Melody Ringtones", ((TextView) melody.findViewById(R.id.textView16)).getText().toString());
        LinearLayout list = melody.findViewById(R.id.dynamic);
        // The melody list holds six rows.
        assertEquals(6, list.getChildCount());
        list.findViewById(2).performClick();
        tap(melody.findViewById(R.id.loud_ringtone_ok));
        assertEquals("Ringtone 2", text(add, R.id.textView19));
        tap(add.findViewById(R.id.button3));
        Calendar after = Calendar.getInstance();

        List<String> possible = new ArrayList<>();
        for (Calendar c : Arrays.asList(before, after)) {
            // Calendar.add carries into the hour: taken at 9:59 and 10:00, the candidates are
            // "10:9" and "10:10". The empty title leaves the double space after the id.
            c.add(Calendar.MINUTE, 10);
            possible.add("1  " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + " 0000000 2 melody 0 default 1 0");
        }
        assertTrue(rows() + " in " + possible, possible.contains(rows().get(0)));
    }

    @Test
    public void cancelAndUpLeaveWithoutStoring() {
        // Both the Cancel button and the up arrow finish the screen without a row being written.
        AddAlarmActivity add = openNew();
        ((EditText) add.findViewById(R.id.editText6)).setText("Not kept");
        tap(add.findViewById(R.id.button));
        assertTrue(add.isFinishing());

        add = openNew();
        shadowOf(add).clickMenuItem(android.R.id.home);
        assertTrue(add.isFinishing());
        assertEquals(0, rows().size());
    }

    @Test
    public void eachStoredKindLoadsIntoTheScreenAndSavesBackUnchanged() {
        // One row per ringtone type (music, silent, ringtone and loud), with varied days, methods
        // and vibration.
        store("A", "23:59", "0000001", "content://media/external/audio/media/42", "music", "0", "shake", "1", "0", "");
        store("B", "0:0", "1111111", "", "silent", "1", "default", "1", "0", "");
        store("C", "12:30", "0000000", "content://media/internal/audio/media/9", "ringtone", "0", "math", "1", "0", "");
        store("D", "9:5", "0100000", "3", "loud", "1", "default", "1", "0", "");
        List<String> stored = rows();
        // Expected labels per id: "0:0" shows as "12:00 AM", days "0000001" as "Sun" and "0100000"
        // as "Tue"; a music row shows "Music" rather than its URI, and loud "3" shows as "Ringtone
        // 3".
        String[][] shown = {{"11:59 PM", "Sun", "Music", "Shake", "A"}, {"12:00 AM", "Everyday", "Silent", "Default", "B"},
                {"12:30 PM", "Never", "Tone 9", "Solve math problems", "C"}, {"09:05 AM", "Tue", "Ringtone 3", "Default", "D"}};

        for (int id = 1; id <= 4; id++) {
            AddAlarmActivity edit = openEdit("" + id);
            assertEquals(Arrays.asList(shown[id - 1]), texts(edit));
            // Saving without changes must write every field back exactly as it was.
            tap(edit.findViewById(R.id.button3));
        }
        assertEquals(stored, rows());
    }

    /**
     * Saving reschedules, and rescheduling (Alarm.checkAlarms) drops snooze copies already passed
     * today: copies at 23:59 show that only the saved alarm's own copies go, unless it is 23:58 or
     * later, which is waited out.
     */
    private static void snoozeCopiesAt2359StayAhead() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) >= 58) {
            // Sleeps until one second past midnight. For example, at 23:58:20 it waits 120000 -
            // 20000 + 1000 = 101000 ms; the extra second covers the milliseconds that are ignored.
            Thread.sleep((60 - now.get(Calendar.MINUTE)) * 60000L - now.get(Calendar.SECOND) * 1000L + 1000L);
        }
    }

    private AddAlarmActivity openNew() {
        return Robolectric.buildActivity(AddAlarmActivity.class, new Intent(app, AddAlarmActivity.class)).setup().get();
    }

    private AddAlarmActivity openEdit(String id) {
        // The id and the "second_screen" message load that row into the screen in edit mode.
        Intent intent = new Intent(app, AddAlarmActivity.class).putExtra("id", id).putExtra("message", "second_screen");
        return Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
    }

    private static Dialog openDays(AddAlarmActivity add) {
        tap(add.findViewById(R.id.l2));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the ringtone-source dialog and taps one of its rows, returning the dialog that row
     * opens.
     */
    private static Dialog openList(AddAlarmActivity add, int row) {
        tap(add.findViewById(R.id.l3));
        tap(ShadowDialog.getLatestDialog().findViewById(row));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Like openList, but for rows that launch another activity for a result; returns that request.
     */
    private static ShadowActivity.IntentForResult openPicker(AddAlarmActivity add, int row) {
        tap(add.findViewById(R.id.l3));
        tap(ShadowDialog.getLatestDialog().findViewById(row));
        return shadowOf(add).getNextStartedActivityForResult();
    }

    private static void pickTime(AddAlarmActivity add, int hour, int minute) {
        tap(add.findViewById(R.id.l1));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, and the positive button passes the time on to the screen.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A finger down and up on the view, as the screen's touch listeners expect. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events sit at (1,1), inside the view, with down and up at the same time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Time, days, ringtone, alarm-off method and label as the screen shows them. */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.textView17, R.id.textView18, R.id.textView19, R.id.textView21, R.id.editText6}) {
            texts.add(text(activity, id));
        }
        return texts;
    }

    private void store(String title, String time, String days, String ringtone, String type, String vibration,
                       String method, String status, String hidden, String refId) {
        // On "1111100", split("") yields seven one-character strings, Monday first.
        String[] d = days.split("");
        // The id is left empty because insertAlarm does not write it; the table assigns the next
        // id, 1 for the first row. Shake and math counts are fixed at 5.
        new AlarmDatabase(app).insertAlarm(new Alarm("", title, time, d[0], d[1], d[2], d[3], d[4], d[5], d[6],
                ringtone, type, vibration, method, "5", "5", status, hidden, refId, AlarmRingingTest.day(0)));
    }

    /** Every stored row: id, title, time, days Monday to Sunday, ringtone, type, vibration, method, status, hidden. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Passing true includes the hidden snooze copies, which the expected rows above contain.
        for (Alarm a : Alarm.getAlarms(app, true)) {
            rows.add(a.alarmId + " " + a.title + " " + a.time + " " + a.dayMon + a.dayTue + a.dayWed + a.dayThu
                    + a.dayFri + a.daySat + a.daySun + " " + a.ringtone + " " + a.ringtoneType + " " + a.vibration
                    + " " + a.offMethod + " " + a.status + " " + a.hidden);
        }
        return rows;
    }

    private ShadowAlarmManager alarmManager() {
        // Shadow of the app's AlarmManager, whose peekNextScheduledAlarm is null when nothing is
        // scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
