/*
 * Restores alarm state after the device restarts, and runs only while AlarmBroadcaster keeps it
 * enabled. On BOOT_COMPLETED it first has NextAlarmResolver recompute the upcoming alarm. It then
 * asks AlarmDatabase for an enabled alarm. If one exists, it opens AlarmPopUp with that alarm's id
 * and the stored shake count, the same extras AlarmBroadcaster.onReceive sends.
 */
package pk.renredor.alarmo.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import pk.renredor.alarmo.activity.AlarmPopUp;
import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.alarm.Alarm;
import pk.renredor.alarmo.library.alarm.NextAlarmResolver;

public class BootBroadcaster extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            NextAlarmResolver resolver = new NextAlarmResolver();
            resolver.updateUpcomingAlarm(context);

            AlarmDatabase db = new AlarmDatabase(context);
            Alarm alarm = db.getEnabledAlarm();

            Log.d("this", "helo " + alarm);
            // Without an enabled alarm no popup opens; broadcasts with any other action are
            // skipped by the check above.
            if (alarm != null) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String shakeCount = pref.getString("shake_count", "30");

                Intent activity = new Intent(context, AlarmPopUp.class);
                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.putExtra("resume", "ar");
                activity.putExtra("ringing_alarm_id", alarm.alarmId);
                activity.putExtra("no_of_shakes_done", shakeCount);
                context.startActivity(activity);
            }


        }
    }
}
