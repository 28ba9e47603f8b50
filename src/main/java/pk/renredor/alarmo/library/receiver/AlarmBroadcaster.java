/*
 * Schedules one wake-up alarm at a time through AlarmManager and opens the ringing screen when it
 * fires. scheduleAlarm gets a target date from createCalendar and sets the hour and minute from
 * the alarm's time. If that moment is already past, it moves it a week on, then registers a
 * broadcast back to this receiver. onReceive reads the upcoming alarm id and shake count from
 * default preferences and starts AlarmPopUp. The static alarmIntent and alarmManager are shared
 * with cancelAlarm. Scheduling enables BootBroadcaster and cancelling disables it.
 */
package pk.renredor.alarmo.library.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Calendar;

import pk.renredor.alarmo.activity.AlarmPopUp;
import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.WakeLockManager;
import pk.renredor.alarmo.library.alarm.Alarm;

public class AlarmBroadcaster extends WakefulBroadcastReceiver {

    /**
     * Both scheduleAlarm and cancelAlarm rebuild this from the same explicit intent and request
     * code 0, so the two PendingIntents match. Registering it again replaces the earlier alarm
     * instead of adding a second one.
     */
    public static PendingIntent alarmIntent;
    public static AlarmManager alarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called before anything else, so the device stays awake while the popup activity is
        // started.
        WakeLockManager.acquireWakeLock(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "Not Available" when no upcoming id has been stored. The shake count below
        // is kept as a string, with "30" as its default.
        String alarmId = prefs.getString("upcoming_alarm_id", "Not Available");

        String shakeCount = prefs.getString("shake_count", "30");

        Log.d("this", "alarmy: in onReceive");
        Intent activity = new Intent(context, AlarmPopUp.class);
        // A receiver's context is not an Activity, so startActivity needs the new-task flag.
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.putExtra("resume", "ar");
        activity.putExtra("ringing_alarm_id", alarmId);
        activity.putExtra("no_of_shakes_done", shakeCount);
        context.startActivity(activity);
    }

    /**
     * isCurrentWeek and day only steer createCalendar. a.time must be "hour:minute" with numeric
     * parts, or parseInt throws NumberFormatException. Example: "07:05" sets 07:05:00.000 on the
     * chosen date.
     */
    public void scheduleAlarm(Context context, Alarm a, boolean isCurrentWeek, String day) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentThis = new Intent(context, AlarmBroadcaster.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intentThis, 0);

        Calendar calendar = createCalendar(a, isCurrentWeek, day);

        Log.d("this", "alarmy:" + a + " " + day);
        String hour = a.time.split(":")[0];
        String minute = a.time.split(":")[1];

        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
        // Zeroing seconds and milliseconds makes the trigger land exactly on the minute. It also
        // makes the check against now compare whole minutes.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A repeating alarm picked for today's weekday whose time has passed rings a week on.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 7);
        }

        if (DeviceUtils.buildType.equals("build")) {
            Log.d("this", "__________Alarm = " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + " on " + calendar.get(Calendar.DATE));
        }

        Log.d("this", "alarmy is " + a);
        Log.d("this", "alarmy is calendar.date == " + calendar.get(Calendar.DATE) + " time == " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));

        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

        // Publishes the scheduled moment through the static DeviceUtils.calendar.
        DeviceUtils.calendar = calendar;

        ComponentName receiver = new ComponentName(context, BootBroadcaster.class);
        PackageManager pm = context.getPackageManager();

        // The boot receiver is enabled only while an alarm is pending, so a reboot can raise it
        // again. DONT_KILL_APP keeps the running process alive through the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Picks only the date; the caller overwrites the time of day. With no weekday flag set, or day
     * "nothing", the date is today when isCurrentWeek and tomorrow otherwise. Otherwise day is a
     * Calendar.DAY_OF_WEEK number, 1 for Sunday to 7 for Saturday. Example: today is Thursday (5)
     * and day is "2", so daysUntil is -3, and 7 - 3 gives 4 days ahead, which is Monday. Day "5"
     * gives 0, which is today.
     */
    private Calendar createCalendar(Alarm a, boolean isCurrentWeek, String day) {
        Calendar calendar;
        Log.d("this", "alarmy:day: " + day);
        if ((a.daySun.equals("0") &&
                a.dayMon.equals("0") &&
                a.dayWed.equals("0") &&
                a.dayTue.equals("0") &&
                a.dayThu.equals("0") &&
                a.dayFri.equals("0") &&
                a.daySat.equals("0"))
                || day.equals("nothing")
                ) {

            if (isCurrentWeek) {
                calendar = Calendar.getInstance();
            } else {
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
            }
        } else {
            calendar = Calendar.getInstance();
            // days until the requested day of week, wrapping into next week
            int daysUntil = Integer.parseInt(day) - calendar.get(Calendar.DAY_OF_WEEK);
            calendar.add(Calendar.DAY_OF_MONTH, daysUntil < 0 ?
                    7 - daysUntil * -1 : daysUntil);
        }
        return calendar;
    }

    /**
     * Rebuilds a PendingIntent that matches the scheduled one, because AlarmManager cancels by
     * matching intent. It also disables the boot receiver, so nothing is raised again after a
     * reboot.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, AlarmBroadcaster.class);
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }

        ComponentName receiver = new ComponentName(context, BootBroadcaster.class);
        PackageManager pm = context.getPackageManager();

        Log.d("this", "all cancelled out");
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
