package pk.renredor.alarmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pk.renredor.alarmo.AlarmRingingTest.alarms;
import static pk.renredor.alarmo.AlarmRingingTest.save;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.alarm.NextAlarmResolver;
import pk.renredor.alarmo.library.receiver.BootBroadcaster;

/**
 * Job 13's rules: which alarm NextAlarmResolver picks and when AlarmBroadcaster sets it. The app
 * reads the real clock (java.util.Calendar), so times are minutes from now.
 */
@RunWith(RobolectricTestRunner.class)
public class NextAlarmResolverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmDatabase db = new AlarmDatabase(app);

    @Before
    public void setUp() throws InterruptedException {
        awayFromMidnight();
    }

    @Test
    public void oneOffRingsLaterTodayElseTomorrowAndOnlyWhenOn() {
        String passed = save("", in(-2), "0000000", "silent", "", "0", "default");
        String later = save("", in(4), "0000000", "silent", "", "0", "default");
        String soon = save("", in(2), "0000000", "silent", "", "0", "default");
        assertEquals(next(in(2)), scheduled());

        db.changeStatus(soon, db.getAlarm(soon));
        db.changeStatus(later, db.getAlarm(later));
        assertEquals(next(in(-2)), scheduled());
        assertEquals(passed, PreferenceManager.getDefaultSharedPreferences(app).getString("upcoming_alarm_id", null));
    }

    @Test
    public void repeatingAlarmRingsOnItsNextDay() {
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DATE, 2);
        String other = save("", in(-2), on(inTwoDays.get(Calendar.DAY_OF_WEEK)), "silent", "", "0", "default");
        assertEquals(next(in(-2), 1), scheduled());

        // Only today's weekday, its time passed: a week on, not now.
        db.changeStatus(other, db.getAlarm(other));
        save("", in(-2), on(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)), "silent", "", "0", "default");
        assertEquals(next(in(-2), 6), scheduled());
        // A one-off passed today rings tomorrow, before it.
        save("", in(-4), "0000000", "silent", "", "0", "default");
        assertEquals(next(in(-4)), scheduled());
    }

    @Test
    public void earlierOfOneOffAndRepeatingWins() {
        String daily = save("", in(2), "1111111", "silent", "", "0", "default");
        String oneOff = save("", in(4), "0000000", "silent", "", "0", "default");
        assertEquals(next(in(2)), scheduled());

        db.changeStatus(daily, db.getAlarm(daily));
        String laterDaily = save("", in(6), "1111111", "silent", "", "0", "default");
        assertEquals(next(in(4)), scheduled());

        // Both passed: the earlier time tomorrow.
        db.changeStatus(oneOff, db.getAlarm(oneOff));
        db.changeStatus(laterDaily, db.getAlarm(laterDaily));
        save("", in(-2), "0000000", "silent", "", "0", "default");
        save("", in(-4), "1111111", "silent", "", "0", "default");
        assertEquals(next(in(-4)), scheduled());
    }

    @Test
    public void nothingOnCancelsTheAlarmAndTheBootReceiver() {
        String id = save("", in(2), "0000000", "silent", "", "0", "default");
        scheduled();
        ComponentName boot = new ComponentName(app, BootBroadcaster.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        db.changeStatus(id, db.getAlarm(id));
        new NextAlarmResolver().updateUpcomingAlarm(app);
        assertNull(alarms().peekNextScheduledAlarm());
        assertNull(DeviceUtils.calendar);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
    }

    private long scheduled() {
        new NextAlarmResolver().updateUpcomingAlarm(app);
        assertEquals(1, alarms().getScheduledAlarms().size());
        return alarms().peekNextScheduledAlarm().getTriggerAtMs();
    }

    /** The day flags (Monday first) of an alarm on one weekday. */
    static String on(int weekday) {
        StringBuilder days = new StringBuilder("0000000");
        days.setCharAt((weekday + 5) % 7, '1');
        return days.toString();
    }

    /** The time of day minutes from now, stored as the app stores it ("7:5"). */
    static String in(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /** The next time after now that the clock shows this time of day. */
    static long next(String time) {
        return next(time, 0);
    }

    /** That time, some days later. */
    static long next(String time, int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.split(":")[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(time.split(":")[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DATE, 1);
        }
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    /** The tests use times up to 6 minutes either side of now: they wait while that crosses midnight. */
    static void awayFromMidnight() throws InterruptedException {
        while (true) {
            Calendar c = Calendar.getInstance();
            int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            if (minute >= 7 && minute < 24 * 60 - 7) {
                return;
            }
            Thread.sleep(10000);
        }
    }
}
