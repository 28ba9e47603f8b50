/*
 * Drives the alarm's ringing path under Robolectric. Rows are inserted into AlarmDatabase with
 * save or copy, NextAlarmResolver schedules the next one in the shadow AlarmManager, and sending
 * that PendingIntent starts AlarmPopUp. The tests then work AlarmPopUp with taps, accelerometer
 * readings and dialog picks. Results are read back from the database, from default preference keys
 * such as upcoming_alarm_id, and from the shadow audio, vibrator, notification and media player
 * state and the next started activity. Stopping an alarm ends the process with System.exit, so
 * exitCode installs a SecurityManager that turns the exit into an exception and returns its
 * status; MainActivityTest also calls day.
 */
package pk.renredor.alarmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static pk.renredor.alarmo.NextAlarmResolverTest.in;
import static pk.renredor.alarmo.NextAlarmResolverTest.next;
import static pk.renredor.alarmo.NextAlarmResolverTest.onDay;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;

import pk.renredor.alarmo.activity.AlarmPopUp;
import pk.renredor.alarmo.activity.MainActivity;
import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.alarm.Alarm;
import pk.renredor.alarmo.library.alarm.NextAlarmResolver;

/**
 * An alarm is scheduled, rings, is stopped, snoozed or left, and comes back after
 * a reboot. Alarms are stored as the app stores them and rung through AlarmBroadcaster's broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {

    /**
     * JUnit makes a new instance for every test, so app and db are built again each time. db reads
     * the same rows that the app's screens and receivers write, which lets tests check status and
     * the ringing record after a screen acts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmDatabase db = new AlarmDatabase(app);
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() throws InterruptedException {
        NextAlarmResolverTest.start();
        // The default preferences are where tests plant settings such as snooze_period,
        // shake_count and math_complexity before a screen opens, and where they read
        // upcoming_alarm_id back after scheduling.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Tests use audio to preset a stream volume before ringing, then check that ringing raised
        // it to the maximum and that stopping put the preset back.
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Host part: the shadow player plays any source it is given, and the device has an accelerometer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A source set from a file descriptor is keyed by the string this transform returns. Using
        // only the start offset gives the descriptor playsAsset opens for an asset the same key as
        // the one the app opened, although the two descriptor objects differ.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    // The saved alarm is set in AlarmManager, and its broadcast opens the ringing screen.
    @Test
    public void savedAlarmIsScheduledAndItsBroadcastOpensTheRingingScreen() throws Exception {
        // No weekday flag is set, so the alarm is one-off. The "silent" type keeps the check on
        // scheduling and the broadcast rather than on playback.
        String id = save("", in(2), "0000000", "silent", "", "0", "default");
        // Saving only writes the row; this call picks the next alarm, sets it in AlarmManager and
        // records its id under upcoming_alarm_id, as the checks below confirm.
        new NextAlarmResolver().updateUpcomingAlarm(app);

        // The shadow returns the alarm set to fire first; RTC_WAKEUP means it is set on wall-clock
        // time and wakes the device.
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        assertEquals(next(in(2)), next.getTriggerAtMs());
        assertEquals(id, prefs.getString("upcoming_alarm_id", null));

        // Sending the PendingIntent delivers the broadcast early, without waiting for the trigger
        // time. The looper must be idled so the receiver runs and starts AlarmPopUp before the
        // started-activity queue is read.
        next.operation.send();
        shadowMainLooper().idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmPopUp.class.getName(), started.getComponent().getClassName());
        // The alarm id reaches the ringing screen only through this extra.
        assertEquals(id, started.getStringExtra("ringing_alarm_id"));
    }

    // Default method with a ringtone and vibration; Dismiss stops it all and reschedules.
    @Test
    public void defaultAlarmRingsAtFullVolumeAndDismissStopsItAndReschedules() {
        // With intensity "Fast" the vibration pattern's first on-length, checked below, must be
        // 200 ms.
        prefs.edit().putString("vibration_intensity", "Fast").apply();
        // The alarm stream is preset to 2 so that both the raise to the maximum while ringing and
        // the return to 2 after Dismiss show.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // This second, repeating alarm is left enabled, so the reschedule after Dismiss has an
        // alarm to pick, and upcoming_alarm_id moves to it.
        String other = save("", in(0), onDay(2), "silent", "", "0", "default");
        // Vibration "1" and a ringtone URI give the screen both a player and a running vibrator to
        // stop.
        String id = save("Wake up", in(0), "0000000", "ringtone",
                "content://settings/system/alarm_alert", "1", "default");
        AlarmPopUp popup = ring().get();

        assertEquals("Wake up", text(popup, R.id.title_alarm_pop_up));
        // ringtonePlayer and mediaPlayer are private fields of AlarmPopUp read by reflection.
        // Renaming either breaks these tests when they run, not when they compile.
        MediaPlayer player = field(popup, "ringtonePlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        // While the alarm rings, the alarm stream is held at its maximum, whatever the user had
        // set.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(vibrator().isVibrating());
        // In Android's pattern format, index 0 is the starting delay and index 1 the first vibrate
        // length in milliseconds.
        assertEquals(200, vibrator().getPattern()[1]);

        // Dismiss ends the process with status 0. exitCode catches the exit, so the checks below
        // it still run.
        assertEquals(0, exitCode(() -> tap(popup.findViewById(R.id.btn_dismiss))));
        assertTrue(vibrator().isCancelled());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // A one-off alarm is switched off once dismissed; the weekly alarm at the end of the next
        // test keeps status "1".
        assertEquals("0", db.getAlarm(id).status);
        // getEnabledAlarm returns the alarm recorded as ringing; after Dismiss none is left.
        assertNull(db.getEnabledAlarm());
        assertEquals(other, prefs.getString("upcoming_alarm_id", null));
        // Dismiss opens the main screen, unlike the snooze path, which opens nothing.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // The title falls back to the time; the sound follows the ringtone type and its
    // stream; vibration only when set; a repeating alarm stays on after Dismiss.
    @Test
    public void soundFollowsTheTypeAndTheTitleFallsBackToTheTime() throws Exception {
        // The music stream is preset to 3 because built-in sounds play on it, and the check below
        // expects the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // For built-in types the ringtone field holds a sound number: type "loud" with "2" plays
        // asset loud/2.ogg. The empty title falls back to the stored time "7:5", shown padded in
        // 12-hour form.
        AlarmPopUp loud = popup(save("", "7:5", "1000000", "loud", "2", "0", "default"));
        assertEquals("07:05 AM", text(loud, R.id.title_alarm_pop_up));
        assertTrue(playsAsset(field(loud, "mediaPlayer"), "loud/2.ogg"));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(vibrator().isVibrating());

        // 19:30 becomes "07:30 PM", and the "melody" type maps its number to an .mp3 asset instead
        // of .ogg.
        AlarmPopUp melody = popup(save("", "19:30", "0000000", "melody", "3", "0", "default"));
        assertEquals("07:30 PM", text(melody, R.id.title_alarm_pop_up));
        assertTrue(playsAsset(field(melody, "mediaPlayer"), "melody/3.mp3"));

        // The "music" type is played from its content URI through ringtonePlayer on the alarm
        // stream, not on the music stream the built-in sounds use.
        AlarmPopUp music = popup(save("", "8:0", "0000000", "music", "content://media/external/audio/media/7", "0", "default"));
        MediaPlayer musicPlayer = field(music, "ringtonePlayer");
        assertEquals("content://media/external/audio/media/7", shadowOf(musicPlayer).getSourceUri().toString());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(musicPlayer).getTheAudioStreamType());

        // The alarm stream is set to 1 first, so the unchanged 1 below shows that a silent alarm
        // does not touch the volume.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        AlarmPopUp silent = popup(save("", "8:0", "0000000", "silent", "", "0", "default"));
        assertNull(field(silent, "ringtonePlayer"));
        assertNull(field(silent, "mediaPlayer"));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // A Monday flag makes the alarm weekly, so after Dismiss it keeps status "1" and still
        // rings next week.
        String weekly = save("", "8:0", "1000000", "silent", "", "0", "default");
        AlarmPopUp repeating = popup(weekly);
        exitCode(() -> tap(repeating.findViewById(R.id.btn_dismiss)));
        assertEquals("1", db.getAlarm(weekly).status);
    }

    // A chosen sound that can't be read leaves the screen up, silent.
    @Test
    public void unreadableSoundLeavesTheScreenUp() {
        // As on a device, a player used without a source throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The shadow player will refuse this URI, as a deleted media file would be refused.
        String gone = "content://media/external/audio/media/404";
        // addException makes setting this exact source throw the given IOException. The source
        // must be built the same way the app builds it, from the app context and the parsed URI,
        // or the keys won't match.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, android.net.Uri.parse(gone)), new java.io.IOException("gone"));
        // Both types that play a URI go through the failing source. The title still showing proves
        // the screen survived the IOException and the player left without a source.
        for (String type : new String[]{"ringtone", "music"}) {
            AlarmPopUp popup = popup(save("Gone", "8:0", "0000000", type, gone, "0", "default"));
            assertEquals("Gone", text(popup, R.id.title_alarm_pop_up));
        }
    }

    // Snooze shows the stored period; 5 minutes stores a hidden copy and schedules it.
    @Test
    public void snoozeStoresAHiddenCopyAtNowPlusThePeriodAndSchedulesIt() throws Exception {
        // The stored period decides which row the snooze dialog highlights; the pick later
        // replaces it.
        prefs.edit().putString("snooze_period", "20").apply();
        // Vibration is on so that closing the screen has a running vibrator to cancel.
        String id = save("Nap", in(0), "0000000", "silent", "", "1", "default");
        ActivityController<AlarmPopUp> controller = ring();
        // Closed without a period, the dialog leaves the alarm ringing, and leaving reopens it.
        tap(controller.get().findViewById(R.id.btn_snooze));
        // Cancelling picks no period, so nothing is snoozed and the alarm keeps ringing.
        ShadowDialog.getLatestDialog().cancel();
        // Pausing and stopping the still-ringing screen starts AlarmPopUp again, so the alarm
        // can't be walked away from.
        controller.pause().stop();
        assertEquals(AlarmPopUp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(id, db.getEnabledAlarm().alarmId);
        // The same controller is brought back to the foreground so its snooze button can be
        // pressed a second time.
        controller.restart().resume();
        tap(controller.get().findViewById(R.id.btn_snooze));

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The row matching the stored "20" is marked by the highlight color as its background.
        assertEquals(app.getResources().getColor(R.color.highlight), background(dialog.findViewById(R.id.twenty_minutes)));
        NextAlarmResolverTest.start();
        tap(dialog.findViewById(R.id.five_minutes));

        // The chosen period is saved as the new default for the next snooze.
        assertEquals("5", prefs.getString("snooze_period", null));
        // The copy comes back as the second row, after the alarm it snoozes.
        Alarm copy = Alarm.getAlarms(app, true).get(1);
        assertEquals("1", copy.hidden);
        assertEquals(id, copy.refId);
        // in(5) is the time five minutes from now, matching the picked period.
        assertEquals(in(5), copy.time);
        assertEquals(next(in(5)), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // The copy is scheduled under its parent's id, not its own, so the ringing screen that
        // opens later shows the parent.
        assertEquals(id, prefs.getString("upcoming_alarm_id", null));
        // Picking a period finishes the screen at once; the cleanup runs when it stops.
        assertTrue(controller.get().isFinishing());

        // The screen closes: the ringing stops and the main screen does not open.
        assertEquals(0, exitCode(() -> controller.pause().stop()));
        assertTrue(vibrator().isCancelled());
        assertNull(db.getEnabledAlarm());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Each shake counts down from the setting; past the target the alarm stops.
    @Test
    public void shakesCountDownFromTheSettingAndStopTheAlarmPastTheTarget() {
        prefs.edit().putString("shake_count", "10").apply();
        String id = save("", in(0), "0000000", "silent", "", "0", "shake");
        AlarmPopUp popup = ring().get();
        assertEquals("10", text(popup, R.id.count));

        // Readings are on the z axis only, one second apart. The sequence 9.8, 20, 30 leaves the
        // count at 10, and later 30 readings do count, so any change to the detector's thresholds
        // or timing has to keep this exact sequence.
        shake(9.8f);
        shake(20f);
        assertEquals("10", text(popup, R.id.count));
        shake(30f);
        assertEquals("10", text(popup, R.id.count));
        // A second reading of the same movement is not counted.
        shakeNow(30f);
        shake(30f);
        assertEquals("9", text(popup, R.id.count));
        // Eight more readings take the count from 9 to 1, so each one, a second after the last,
        // counts once.
        for (int i = 0; i < 8; i++) {
            shake(30f);
        }
        assertEquals("1", text(popup, R.id.count));

        // The next counted shake, past the target, ends the process with status 0 and switches the
        // one-off alarm off.
        assertEquals(0, exitCode(() -> shake(30f)));
        assertEquals("0", db.getAlarm(id).status);
        assertNull(db.getEnabledAlarm());
    }

    // An easy sum; a wrong answer shows the message for a second; the right one stops it.
    @Test
    public void mathAlarmStopsOnTheRightSumAndClearsAWrongOne() {
        // "Easy" gives a problem of two terms joined by '+'; the test only requires their sum to
        // lie from 0 to 60.
        prefs.edit().putString("math_complexity", "Easy").apply();
        String id = save("", in(0), "0000000", "silent", "", "0", "math");
        AlarmPopUp popup = ring().get();
        // The problem text is split on '+', so it must stay "a+b" with no spaces or other signs.
        String[] terms = text(popup, R.id.tv_problem).split("\\+");
        int sum = Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]);
        assertTrue(sum >= 0 && sum <= 60);

        // Typing one more than the sum is sure to be wrong. Each digit is entered by tapping its
        // keypad button.
        type(popup, (sum + 1) + "");
        tap(popup.findViewById(R.id.e_ok));
        TextView answer = popup.findViewById(R.id.tv_answer);
        assertEquals("Wrong answer", answer.getText().toString());
        assertEquals(Color.RED, answer.getCurrentTextColor());
        // The message stays for one second and is then cleared by a delayed task, which runs only
        // when the looper's clock moves forward.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertEquals("", answer.getText().toString());

        // An extra 7 after the sum checks that e_delete drops only the last digit: for sum 23,
        // "237" becomes "23".
        type(popup, sum + "7");
        tap(popup.findViewById(R.id.e_delete));
        assertEquals(sum + "", answer.getText().toString());
        // OK with the right sum stops the alarm with status 0 and opens the main screen.
        assertEquals(0, exitCode(() -> tap(popup.findViewById(R.id.e_ok))));
        assertEquals("0", db.getAlarm(id).status);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // The sum's range follows the complexity setting.
    @Test
    public void sumRangeFollowsTheComplexity() {
        // One alarm is reused. Each popup call opens a new screen that reads math_complexity when
        // it builds its problem.
        String id = save("", "8:0", "0000000", "silent", "", "0", "math");
        // Inclusive bounds for each term, not for the sum, indexed in step with levels.
        int[][] ranges = {{50, 100}, {300, 500}};
        String[] levels = {"Medium", "Hard"};
        for (int i = 0; i < levels.length; i++) {
            prefs.edit().putString("math_complexity", levels[i]).apply();
            // Both terms must fall in the range. The message names the level and the value that
            // failed.
            for (String term : text(popup(id), R.id.tv_problem).split("\\+")) {
                int n = Integer.parseInt(term);
                assertTrue(levels[i] + " " + n, n >= ranges[i][0] && n <= ranges[i][1]);
            }
        }
    }

    // Leaving the screen posts the notification and reopens it with the shakes kept.
    @Test
    public void leavingTheRingingScreenNotifiesAndReopensItWithTheShakesKept() {
        prefs.edit().putString("shake_count", "10").apply();
        // The stream is preset to 2 so the last check can show it restored after stopping from a
        // screen other than the one that raised it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        String id = save("Gym", in(0), "0000000", "ringtone",
                "content://settings/system/alarm_alert", "0", "shake");
        ActivityController<AlarmPopUp> controller = ring();
        // Three readings at 30, one second apart, are recorded in the notification below as 3
        // shakes done.
        for (int i = 0; i < 3; i++) {
            shake(30f);
        }
        // Leaving the ringing screen posts a notification and starts the screen again.
        controller.pause().stop();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id the app posts it under; its title is the alarm's
        // title.
        Notification notification = shadowOf(manager).getNotification(3);
        assertEquals("Gym", shadowOf(notification).getContentTitle().toString());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlarmPopUp.class.getName(), tapped.getComponent().getClassName());
        // Tapping the notification reopens the screen with the shakes done so far, so progress is
        // not lost.
        assertEquals("3", tapped.getStringExtra("no_of_shakes_done"));

        // The restart caused by leaving carries the same alarm id.
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(id, reopened.getStringExtra("ringing_alarm_id"));
        // Android hands the intent over as a parcel: the playing ringtone is not started twice.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        reopened.writeToParcel(parcel, 0);
        // The parcel must be rewound after writing, or createFromParcel reads from its end.
        parcel.setDataPosition(0);
        // Extras that only live in memory are lost here, as on a device; the rebuilt intent
        // carries only what the parcel holds.
        AlarmPopUp again = Robolectric.buildActivity(AlarmPopUp.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // The reopened count is the setting minus the shakes carried over: 10 − 3 = 7.
        assertEquals("7", text(again, R.id.count));
        MediaPlayer handed = field(again, "ringtonePlayer");
        // The new screen's player is created but left idle instead of being started a second time.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(handed).getState());
        // Through the hand-over, the alarm stays recorded as ringing.
        assertEquals(id, db.getEnabledAlarm().alarmId);

        // Stopped from the reopened screen, the alarm volume goes back to where it was.
        for (int i = 0; i < 7; i++) {
            shake(30f);
        }
        assertEquals(0, exitCode(() -> shake(30f)));
        // The volume saved by the first screen is restored: 2, not the maximum.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    // A built-in sound plays once after a reopen, and its volume is restored.
    @Test
    public void reopenedBuiltInSoundPlaysOnceAndItsVolumeIsRestored() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        save("", in(0), "0000000", "loud", "1", "0", "default");
        ActivityController<AlarmPopUp> controller = ring();
        // The first screen's player is kept to check, after leaving, that it was released.
        MediaPlayer first = field(controller.get(), "mediaPlayer");
        controller.pause().stop();
        // END means released, so leaving a built-in sound frees its player instead of letting it
        // play on.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // The intent from leaving is used as is, without a parcel, so the restart's own extras
        // reach the new screen.
        AlarmPopUp again = Robolectric.buildActivity(AlarmPopUp.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Because the first player was released, the reopened screen starts its own player on the
        // same asset.
        assertTrue(playsAsset(field(again, "mediaPlayer"), "loud/1.ogg"));
        assertEquals(0, exitCode(() -> tap(again.findViewById(R.id.btn_dismiss))));
        // The music stream goes back to the 3 it had before the first screen raised it.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // After a reboot the next alarm is set again and a ringing alarm's screen reopens.
    @Test
    public void bootReschedulesAndReopensTheAlarmThatWasRinging() {
        String id = save("", in(2), "0000000", "silent", "", "0", "default");
        // The early broadcast leaves this alarm recorded as ringing while its trigger time is
        // still ahead.
        ring();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Removing the alarm from AlarmManager stands for the alarms a reboot clears.
        manager.cancel(alarms().peekNextScheduledAlarm().operation);

        // The boot broadcast reaches the app's receiver only once the looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowMainLooper().idle();
        // The trigger is still ahead because ring() fired early, so the same time is set again.
        assertEquals(next(in(2)), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmPopUp.class.getName(), reopened.getComponent().getClassName());
        assertEquals(id, reopened.getStringExtra("ringing_alarm_id"));

        // Nothing ringing: the boot only reschedules.
        db.disableAlarm(id);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowMainLooper().idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The boot still reschedules, even when nothing is ringing.
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    // Each reschedule removes snooze copies whose day and time have passed, before it picks
    // the next alarm; a later copy, today or past midnight, is set under its parent's id; a visible
    // alarm stays.
    @Test
    public void passedSnoozeCopiesAreRemoved() {
        String parent = save("", in(0), "0000000", "silent", "", "0", "default");
        db.changeStatus(parent, db.getAlarm(parent));
        // A copy dated today at the current time counts as passed and is deleted on the next
        // reschedule.
        String passed = copy(parent, in(0), 0);
        new NextAlarmResolver().updateUpcomingAlarm(app);
        assertNull(db.getAlarm(passed));
        // With the passed copy gone, nothing is left to schedule.
        assertNull(alarms().peekNextScheduledAlarm());

        // A copy dated today three minutes ahead is still to come.
        String later = copy(parent, in(3), 0);
        // This copy's time is two minutes before now, but it is dated tomorrow, so day and time
        // together put it ahead and it is kept.
        String afterMidnight = copy(parent, in(-2), 1);
        new NextAlarmResolver().updateUpcomingAlarm(app);
        assertNotNull(db.getAlarm(later));
        assertNotNull(db.getAlarm(afterMidnight));
        assertNotNull(db.getAlarm(parent));
        // The copy due today fires before the one dated tomorrow, so it is the one set.
        assertEquals(next(in(3)), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // The scheduled copy is recorded under its parent's id, as with a snooze.
        assertEquals(parent, prefs.getString("upcoming_alarm_id", null));
    }

    /**
     * Stores an alarm row as the app does and returns its new id. days must have at least seven
     * characters, Monday first, one flag each: split("") gives one element per character, and a
     * shorter string throws ArrayIndexOutOfBoundsException at d[6].
     */
    static String save(String title, String time, String days, String type, String ringtone, String vibration, String method) {
        // The method is static, so it opens its own AlarmDatabase instead of using the instance
        // field; MainActivityTest can also reach the package-visible helpers.
        AlarmDatabase db = new AlarmDatabase(RuntimeEnvironment.getApplication());
        String[] d = days.split("");
        db.insertAlarm(new Alarm("", title, time, d[0], d[1], d[2], d[3], d[4], d[5], d[6],
                ringtone, type, vibration, method, "5", "5", "1", "0", "", ""));
        // The id is not returned by the insert, so it is read back as the highest id in the table.
        return lastId(db);
    }

    /** A snooze copy as AlarmPopUp stores it, ringing some days from today. */
    static String copy(String parent, String time, int daysAhead) {
        // Like save, this inserts and then reads the highest id back, so it relies on the insert
        // getting the largest id.
        AlarmDatabase db = new AlarmDatabase(RuntimeEnvironment.getApplication());
        db.insertAlarm(new Alarm("", "", time, "0", "0", "0", "0", "0", "0", "0",
                "", "silent", "0", "default", "5", "5", "1", "1", parent, day(daysAhead)));
        return lastId(db);
    }

    /** A date as AlarmPopUp stores a snooze copy's created_on: "d-m-yyyy", the month from 0. */
    static String day(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        // Calendar.MONTH counts from 0 and nothing is padded: day 5 of the third month in year Y
        // gives "5-2-Y".
        return c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);
    }

    /**
     * Reads the newest row's id as text. On an empty table max(id) is NULL, so the method returns
     * null instead of throwing.
     */
    private static String lastId(AlarmDatabase db) {
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT max(id) FROM alarms", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * This is the shadow of the single AlarmManager service, so scheduling done inside the app
     * shows up here.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Schedules as the app does after a save, and lets the alarm fire. */
    private ActivityController<AlarmPopUp> ring() {
        // The broadcast fires whichever alarm is set first, not a chosen id, so a test with
        // several alarms decides which one rings by the times it saves.
        new NextAlarmResolver().updateUpcomingAlarm(app);
        try {
            // send throws a checked CanceledException, which is wrapped so callers need no throws
            // clause.
            alarms().peekNextScheduledAlarm().operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The receiver runs and starts AlarmPopUp only when the looper is idled; the started
        // intent is then used to build the screen.
        shadowMainLooper().idle();
        return Robolectric.buildActivity(AlarmPopUp.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Opens the ringing screen for one alarm with the extras AlarmBroadcaster gives it. */
    private AlarmPopUp popup(String id) {
        // This skips scheduling and the broadcast, so it works for alarms at any time. The shake
        // extra is filled from the shake_count setting, or "30" when none is stored.
        Intent intent = new Intent(app, AlarmPopUp.class).putExtra("ringing_alarm_id", id)
                .putExtra("no_of_shakes_done", prefs.getString("shake_count", "30"));
        return Robolectric.buildActivity(AlarmPopUp.class, intent).setup().get();
    }

    /**
     * Reads a private field by reflection; the result is cast to whatever type the caller assigns
     * it to, so a wrong type fails at the assignment.
     */
    private static <T> T field(Object popup, String name) {
        return ReflectionHelpers.getField(popup, name);
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        return shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * Fails instead of returning false if the player is not started and looping. The boolean only
     * reports whether its source is the given asset.
     */
    private boolean playsAsset(MediaPlayer player, String asset) throws Exception {
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        // The asset is opened again to build the key the app's source was stored under;
        // try-with-resources closes it.
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            return shadowOf(player).getDataSource().equals(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        }
    }

    /** One accelerometer reading of g m/s2, some time after the last one. */
    private void shake(float g) {
        // The one-second gap moves the looper clock, so the reading arrives later than the one
        // before it; shakeNow alone sends with no gap.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        shakeNow(g);
    }

    private void shakeNow(float g) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The x and y values are 0, so g is both the z reading and the vector's length.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, 0, g}).build());
    }

    /**
     * Each character maps to the view id "e_" plus that character. A character with no such id
     * gives a null view, and tap then throws.
     */
    private static void type(AlarmPopUp popup, String digits) {
        for (char c : digits.toCharArray()) {
            tap(popup.findViewById(popup.getResources().getIdentifier("e_" + c, "id", popup.getPackageName())));
        }
    }

    private static void tap(View view) {
        // A press then a release at (1,1), the pair that both touch listeners and click handling
        // react to; the event times are 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String text(AlarmPopUp popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // Throws ClassCastException if the background is anything other than a plain color
        // drawable.
        return ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Extends SecurityException so checkExit can throw it, and carries the status so exitCode can
     * return it.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Runs the action with System.exit turned into an exception, and returns the exit status. */
    private static int exitCode(Runnable action) {
        SecurityManager old = System.getSecurityManager();
        // The replacement manager is installed for this thread's action only and is put back in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission check; the default SecurityManager would otherwise
            // refuse checks the test and framework make.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit before the JVM halts and unwinds out of the
                // action.
                throw new Exit(status);
            }
        });
        try {
            action.run();
        } catch (Throwable t) {
            // The framework may wrap the Exit in another exception, for example one from a touch
            // or sensor callback, so the whole cause chain is searched.
            for (Throwable cause = t; cause != null; cause = cause.getCause()) {
                if (cause instanceof Exit) {
                    return ((Exit) cause).status;
                }
            }
            // Other failures are rethrown unchanged, so assertion errors inside the action still
            // fail the test.
            throw t;
        } finally {
            System.setSecurityManager(old);
        }
        // Reached only when the action returns normally, which means it never called System.exit.
        fail("System.exit was not called");
        return -1;
    }
}
