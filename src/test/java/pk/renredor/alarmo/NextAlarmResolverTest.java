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
 * Which alarm NextAlarmResolver picks and when AlarmBroadcaster sets it. The app
 * reads the real clock (java.util.Calendar), so times are minutes from the test's start.
 */
@RunWith(RobolectricTestRunner.class)
public class NextAlarmResolverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmDatabase db = new AlarmDatabase(app);
    private static Calendar startTime;

    @Before
    public void setUp() throws InterruptedException {
        start();
    }

    @Test
    public void oneOffRingsLaterTodayElseTomorrowAndOnlyWhenOn() {
        String passed = alarm(-2, "0000000");
        String later = alarm(4, "0000000");
        String soon = alarm(2, "0000000");
        assertEquals(next(in(2)), scheduled());

        off(soon);
        off(later);
        assertEquals(next(in(-2)), scheduled());
        assertEquals(passed, PreferenceManager.getDefaultSharedPreferences(app).getString("upcoming_alarm_id", null));
    }

    @Test
    public void repeatingAlarmRingsOnItsNextDay() {
        String other = alarm(-2, onDay(2));
        assertEquals(next(in(-2), 1), scheduled());

        // Only today's weekday, its time passed: a week on, not now.
        off(other);
        alarm(-2, onDay(0));
        assertEquals(next(in(-2), 6), scheduled());
        // A one-off passed today rings tomorrow, before it.
        alarm(-4, "0000000");
        assertEquals(next(in(-4)), scheduled());
    }

    @Test
    public void earlierOfOneOffAndRepeatingWins() {
        String daily = alarm(2, "1111111");
        String oneOff = alarm(4, "0000000");
        assertEquals(next(in(2)), scheduled());

        off(daily);
        String laterDaily = alarm(6, "1111111");
        assertEquals(next(in(4)), scheduled());

        // Both passed: the earlier time tomorrow.
        off(oneOff);
        off(laterDaily);
        alarm(-2, "0000000");
        String passedDaily = alarm(-4, "1111111");
        assertEquals(next(in(-4)), scheduled());

        // The one-off passed today rings tomorrow: after a repeat later today, before one later
        // tomorrow.
        off(passedDaily);
        String laterToday = alarm(4, "1111111");
        assertEquals(next(in(4)), scheduled());
        off(laterToday);
        alarm(4, onDay(1));
        assertEquals(next(in(-2)), scheduled());
    }

    @Test
    public void nothingOnCancelsTheAlarmAndTheBootReceiver() {
        String id = alarm(2, "0000000");
        scheduled();
        ComponentName boot = new ComponentName(app, BootBroadcaster.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));

        off(id);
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

    /** A silent alarm at minutes from now, on these days (Monday first). */
    private static String alarm(int minutes, String days) {
        return save("", in(minutes), days, "silent", "", "0", "default");
    }

    private void off(String id) {
        db.changeStatus(id, db.getAlarm(id));
    }

    /** The day flags (Monday first) of an alarm on the weekday some days from today. */
    static String onDay(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);
        StringBuilder days = new StringBuilder("0000000");
        days.setCharAt((c.get(Calendar.DAY_OF_WEEK) + 5) % 7, '1');
        return days.toString();
    }

    /** The time of day minutes from the test's start, stored as the app stores it ("7:5"). */
    static String in(int minutes) {
        Calendar c = (Calendar) startTime.clone();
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

    /**
     * Fixes the start that in() counts from. The tests use times up to 6 minutes either side of it,
     * so it waits while that would cross midnight.
     */
    static void start() throws InterruptedException {
        while (true) {
            startTime = Calendar.getInstance();
            int minute = startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE);
            if (minute >= 7 && minute < 24 * 60 - 7) {
                return;
            }
            Thread.sleep(10000);
        }
    }
}
