/*
 * Decides which enabled alarm should ring next and hands it to AlarmBroadcaster for scheduling.
 * updateUpcomingAlarm is the entry point: it cancels the current broadcast, runs
 * Alarm.checkAlarms, then calls pickClosestAlarm, which first lets chooseAlarmDay sort alarms into
 * seven weekday lists plus a list of alarms with no repeat days. chooseAlarmDay fills the shared
 * fields neverAlarm, closestAlarm and nextIsLater, and pickClosestAlarm merges the two candidates
 * into nextAlarm. Alarm times are "H:M" strings compared by hour and minute against the device
 * clock, or against overrideAlarm's time when useOverrideTime is set. The chosen id is stored in
 * the default SharedPreferences under "upcoming_alarm_id".
 */
package pk.renredor.alarmo.library.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.receiver.AlarmBroadcaster;

public class NextAlarmResolver {

    /**
     * True when the next alarm without repeat days is still ahead today rather than tomorrow. Only
     * findNextAlarm sets it to true, so updateUpcomingAlarm must reset it after each run or the
     * next run would inherit it.
     */
    private boolean nextIsLater = false;
    /**
     * Result of pickClosestAlarm: the alarm that gets scheduled, or null when neither candidate
     * exists.
     */
    Alarm nextAlarm = null;
    /**
     * When true, overrideAlarm's time replaces the clock as "now" in findNextAlarm, findNextToday,
     * updateClosestToday and updateClosestAny. pickEarlier and the weekday checks in
     * pickClosestAlarm still use the real clock. overrideAlarm must be non-null whenever this flag
     * is true.
     */
    boolean useOverrideTime = false;
    Alarm overrideAlarm = null;
    /**
     * Closest repeating alarm, written by updateClosestToday and updateClosestAny only when they
     * find a match. Nothing in this class clears it, so it keeps its last value between runs on
     * the same instance.
     */
    Alarm closestAlarm = null;
    /**
     * Closest alarm with no repeat days, as chosen by findNextAlarm; null when there are none.
     */
    Alarm neverAlarm = null;

    /**
     * Recomputes and schedules the next alarm. The steps must run in this order: cancel, check,
     * pick, save, schedule.
     */
    public void updateUpcomingAlarm(Context context) {

        // The previous broadcast is cancelled first, so only the newly chosen alarm is ever
        // pending, and none at all when nothing is chosen.
        AlarmBroadcaster.cancelAlarm(context);

        // Passed snooze copies go before the pick, so that a copy that has rung is not set again.
        Alarm.checkAlarms(context);
        // alarmDay is "1" to "7" in Calendar.DAY_OF_WEEK numbering for the chosen repeating alarm,
        // or "nothing". It is passed to the scheduler unchanged even when the alarm without repeat
        // days wins.
        String alarmDay = pickClosestAlarm(context);
        Log.d("this", "_______atlast!!_" + nextAlarm);
        if (nextAlarm != null) {
            Log.d("this", "alarm in list");

            // An alarm whose hidden flag is "1" is stored by its refId, and any other by its
            // alarmId.
            if (nextAlarm.hidden.equals("1")) {
                saveUpcomingId(context, nextAlarm.refId);
            } else {
                saveUpcomingId(context, nextAlarm.alarmId);
            }
            // nextIsLater tells the scheduler whether the chosen time is still ahead today. It is
            // only ever true when the alarm without repeat days is the one still ahead.
            new AlarmBroadcaster().scheduleAlarm(context, nextAlarm, nextIsLater, alarmDay);

        } else {
            Log.d("this", "no alarm in list");
            // With nothing to schedule, the shared DeviceUtils.calendar is cleared so it no longer
            // holds a previous alarm's moment.
            DeviceUtils.calendar = null;
        }

        // findNextAlarm only ever sets this flag to true, so it is cleared here for the next run.
        nextIsLater = false;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * later read in the same process sees the new id.
     */
    private void saveUpcomingId(Context context, String id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("upcoming_alarm_id", id);
        editor.apply();
    }

    private ArrayList<Alarm> loadEnabledAlarms(Context context) {

        // The status check in chooseAlarmDay still filters the returned list by status "1".
        return Alarm.getAlarms(context, true);

    }

    /**
     * Picks the alarm to schedule next: either the closest alarm without
     * repeat days or the closest repeating alarm, and returns the day
     * chosen for the repeating alarm.
     */
    private String pickClosestAlarm(Context context) {

        ArrayList<Alarm> alarmArrayList;

        alarmArrayList = loadEnabledAlarms(context);
        // chooseAlarmDay must run before the merge below, because it fills neverAlarm,
        // closestAlarm and nextIsLater as side effects.
        String alarmDay = chooseAlarmDay(alarmArrayList);

        // debugging info
        Log.d("this", "closest1 fine " + closestAlarm);
        Log.d("this", "closest2 never " + neverAlarm);

        // With no alarm lacking repeat days, the repeating candidate wins outright. It may itself
        // be null.
        if (neverAlarm != null) {
            // Only the alarm without repeat days exists, so it wins with no time comparison.
            if (closestAlarm == null) nextAlarm = neverAlarm;
            else if (nextIsLater) {
                Log.d("this", "is this what we want1! " + alarmDay);
                // The alarm without repeat days rings later today. The repeating alarm can only
                // beat it if it also repeats on today's weekday.
                boolean repeatsToday = false;

                // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, the same numbering as the
                // alarmDay strings.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                if (today == Calendar.SUNDAY && Integer.parseInt(closestAlarm.daySun) == 1)
                    repeatsToday = true;
                if (today == Calendar.MONDAY && Integer.parseInt(closestAlarm.dayMon) == 1)
                    repeatsToday = true;
                if (today == Calendar.TUESDAY && Integer.parseInt(closestAlarm.dayTue) == 1)
                    repeatsToday = true;
                if (today == Calendar.WEDNESDAY && Integer.parseInt(closestAlarm.dayWed) == 1)
                    repeatsToday = true;
                if (today == Calendar.THURSDAY && Integer.parseInt(closestAlarm.dayThu) == 1)
                    repeatsToday = true;
                if (today == Calendar.FRIDAY && Integer.parseInt(closestAlarm.dayFri) == 1)
                    repeatsToday = true;
                if (today == Calendar.SATURDAY && Integer.parseInt(closestAlarm.daySat) == 1)
                    repeatsToday = true;

                // Both may ring today, so pickEarlier compares times of day against now. For
                // example, at 10:00 with closestAlarm at 10:30 and neverAlarm at 11:00, both are
                // ahead and 10:30 wins.
                if (repeatsToday) {
                    Log.d("this", "in compare both 1");
                    pickEarlier(closestAlarm, neverAlarm);
                } else {
                    // The repeating alarm's next ring falls on a later day, so the alarm ringing
                    // later today comes first.
                    nextAlarm = neverAlarm;
                }
            } else {
                // The alarm without repeat days has already passed today, so it next rings
                // tomorrow. The question is whether the repeating alarm rings today or tomorrow,
                // and before it.
                Log.d("this", "is this what we want2! " + alarmDay);
                boolean repeatsTomorrow = false;

                // Each weekday is checked against the next day's flag, with Saturday wrapping to
                // Sunday.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                if (today == Calendar.SUNDAY && Integer.parseInt(closestAlarm.dayMon) == 1)
                    repeatsTomorrow = true;
                if (today == Calendar.MONDAY && Integer.parseInt(closestAlarm.dayTue) == 1)
                    repeatsTomorrow = true;
                if (today == Calendar.TUESDAY && Integer.parseInt(closestAlarm.dayWed) == 1)
                    repeatsTomorrow = true;
                if (today == Calendar.WEDNESDAY && Integer.parseInt(closestAlarm.dayThu) == 1)
                    repeatsTomorrow = true;
                if (today == Calendar.THURSDAY && Integer.parseInt(closestAlarm.dayFri) == 1)
                    repeatsTomorrow = true;
                if (today == Calendar.FRIDAY && Integer.parseInt(closestAlarm.daySat) == 1)
                    repeatsTomorrow = true;
                if (today == Calendar.SATURDAY && Integer.parseInt(closestAlarm.daySun) == 1)
                    repeatsTomorrow = true;

                if (repeatsTomorrow) {
                    Log.d("this", "in compare both 2");
                    // A repeat still ahead today goes first; one picked for tomorrow rings on the
                    // same day as neverAlarm, so the earlier time of day wins.
                    if (today == Integer.parseInt(alarmDay))
                        pickEarlier(closestAlarm, neverAlarm);
                    else
                        nextAlarm = findEarliest(new ArrayList<>(Arrays.asList(closestAlarm, neverAlarm)));
                } else if (today == Integer.parseInt(alarmDay) && findNextToday(new ArrayList<>(Arrays.asList(closestAlarm))) != null) {
                    // The repeating alarm does not repeat tomorrow but is still ahead today, so it
                    // rings before tomorrow's alarm without repeat days.
                    nextAlarm = closestAlarm;
                } else {
                    // The repeating alarm's next ring is after tomorrow, so tomorrow's alarm
                    // without repeat days comes first.
                    nextAlarm = neverAlarm;
                }
            }
        } else {
            // No alarm without repeat days, so the repeating candidate is used as is.
            nextAlarm = closestAlarm;
        }

        Log.d("this", "closest atlast!!" + nextAlarm);
        return alarmDay;
    }

    /**
     * Sets nextAlarm to whichever of a1 and a2 comes first counting from now, treating both as
     * times of the same day. Ties go to a1, as do cases where either time equals the current
     * minute.
     */
    private void pickEarlier(Alarm a1, Alarm a2) {

        // Both times must be "H:M" with numeric parts, or parseInt throws NumberFormatException.
        String alarmTimeS1[] = a1.time.split(":");
        Date alarmTime1 = timeOf(Integer.parseInt(alarmTimeS1[0]), Integer.parseInt(alarmTimeS1[1]));
        String alarmTimeS2[] = a2.time.split(":");
        Date alarmTime2 = timeOf(Integer.parseInt(alarmTimeS2[0]), Integer.parseInt(alarmTimeS2[1]));
        Calendar now = Calendar.getInstance();
        // Seconds are dropped, so now is compared at minute precision, like the alarm times.
        Date nowTime = timeOf(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

        int alarmT1CNow = alarmTime1.compareTo(nowTime);
        int alarmT2CNow = alarmTime2.compareTo(nowTime);
        int a1Ca2 = alarmTime1.compareTo(alarmTime2);

        Log.d("this", "hmmmm0");
        Log.d("this", "hmmmm " + a1.time + " " + a2.time);
        Log.d("this", "hmmmm " + a1Ca2 + " " + alarmT1CNow + " " + alarmT2CNow);

        // Example: at 10:00 with a1 at 07:00 and a2 at 08:00, both results are negative and a1Ca2
        // is negative, so a1 is taken. At 10:00 with a1 at 09:00 and a2 at 11:00, the third branch
        // takes a2.
        if ((alarmT1CNow < 0 && alarmT2CNow < 0) || (alarmT1CNow > 0 && alarmT2CNow > 0)) {
            // both before or both after now...we take the earlier one
            Log.d("this", "hmmmm1");
            if (a1Ca2 < 0) {
                nextAlarm = a1;
            } else if (a1Ca2 > 0) {
                nextAlarm = a2;
            } else if (a1Ca2 == 0) {
                nextAlarm = a1;
            }
        } else if (alarmT1CNow > 0 && alarmT2CNow < 0) {
            // a1 is still ahead, a2 already passed
            Log.d("this", "hmmmm2");
            nextAlarm = a1;
        } else if (alarmT1CNow < 0 && alarmT2CNow > 0) {
            // a2 is still ahead, a1 already passed
            Log.d("this", "hmmmm3");
            nextAlarm = a2;
        } else {
            // Reached when either alarm's time equals the current minute.
            nextAlarm = a1;
        }
    }

    /**
     * Builds a Date holding only hour and minute, on the formatter's base day. This makes
     * compareTo order values by time of day alone.
     */
    private Date timeOf(int hour, int minutes) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

        Date date = null;
        try {
            date = formatter.parse(hour + ":" + minutes);
        } catch (ParseException ignore) {
        }
        // A parse failure is swallowed and null is returned.
        return date;
    }

    /**
     * Writes each alarm to the debug log, one line per alarm.
     */
    private void logAlarms(ArrayList<Alarm> alarmArrayList) {

        for (Alarm alarm : alarmArrayList) {
            Log.d("this", "arar " + alarm);
        }
    }

    /**
     * Returns the next alarm without repeat days. It takes the earliest one still ahead of now,
     * setting nextIsLater. Failing that, it takes the earliest time overall, which next rings
     * tomorrow.
     */
    private Alarm findNextAlarm(ArrayList<Alarm> alarmArrayList) {

        ArrayList<Alarm> aheadToday = new ArrayList<>();
        ArrayList<Alarm> passedToday = new ArrayList<>();

        /* Alarm's closest time */
        int alarmClosestHour = 0;
        int alarmClosestMinute = 0;

        /* Current device date and time */
        Calendar calendarNow = Calendar.getInstance();
        int hour = calendarNow.get(Calendar.HOUR_OF_DAY);
        int minute = calendarNow.get(Calendar.MINUTE);

        /* Use the override alarm's time instead of the current time */
        if (useOverrideTime) {

            // Only "now" is replaced; the alarms in the list are still read from their own time
            // fields.
            String alarmTimeS[] = overrideAlarm.time.split(":");

            hour = Integer.parseInt(alarmTimeS[0]);
            minute = Integer.parseInt(alarmTimeS[1]);
        }

        // Split alarms into those still ahead today and those already passed.
        for (Alarm a : alarmArrayList) {

            String alarmTimeS[] = a.time.split(":");
            alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
            alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);

            Log.d("this", "haho " + a + " " + hour + " " + alarmClosestHour + " " + minute + " " + alarmClosestMinute);

            // An alarm at the current minute counts as passed. For example, at 08:15, an alarm at
            // 08:15 goes to passedToday and one at 08:16 goes to aheadToday.
            if (alarmClosestHour > hour) {
                Log.d("this", "haho1 " + hour + " " + alarmClosestHour + " " + minute + " " + alarmClosestMinute);
                aheadToday.add(a);
            } else if (alarmClosestHour == hour) {
                if (alarmClosestMinute > minute) {
                    Log.d("this", "haho2 " + hour + " " + alarmClosestHour + " " + minute + " " + alarmClosestMinute);
                    aheadToday.add(a);
                } else {
                    Log.d("this", "haho3 " + hour + " " + alarmClosestHour + " " + minute + " " + alarmClosestMinute);
                    passedToday.add(a);
                }
            } else {
                passedToday.add(a);
                Log.d("this", "haho4 " + hour + " " + alarmClosestHour + " " + minute + " " + alarmClosestMinute);
            }
        }

        Log.d("this", "arar_neverc");
        logAlarms(aheadToday);

        Log.d("this", "arar_neverc_plus_1");
        logAlarms(passedToday);

        // If an alarm is still ahead today we take it, else we take the earliest one.
        if (aheadToday.size() > 0) {
            // The flag is set before the search; every alarm in aheadToday lies after now, so
            // findNextToday returns one of them.
            nextIsLater = true;
            return findNextToday(aheadToday);
        }

        // All alarms have passed, so the earliest time of day rings first tomorrow. An empty list
        // gives null.
        return findEarliest(passedToday);

    }

    /**
     * Returns the alarm with the smallest hour, then minute, ignoring the current time, or null
     * for an empty list. Example: 07:30, 06:45 and 06:15 give 06:15.
     */
    private Alarm findEarliest(ArrayList<Alarm> alarmArrayList) {

        Alarm closestAlarm = null;

        // The sentinel is larger than any hour, so the first alarm in the list always replaces it.
        int alarmClosestHour = 999999999;
        int alarmClosestMinute = 999999999;
        boolean isEarlier = false;

        for (Alarm a : alarmArrayList) {

            String alarmTimeS[] = a.time.split(":");

            // Strict comparisons keep the first alarm seen when two share the same time.
            if (alarmClosestHour > Integer.parseInt(alarmTimeS[0])) {
                alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                closestAlarm = a;
                isEarlier = true;
                Log.d("this", "in friday1 -------------------------------------------------" + a);
            } else if (alarmClosestHour == Integer.parseInt(alarmTimeS[0]) && alarmClosestMinute > Integer.parseInt(alarmTimeS[1])) {
                alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                closestAlarm = a;
                isEarlier = true;
                Log.d("this", "in friday2 -------------------------------------------------" + a);
            }
        }

        // isEarlier is false only when the loop never ran, so both conditions amount to an empty
        // list.
        if ((alarmArrayList.size() <= 0) || !isEarlier) {
            closestAlarm = null;
            Log.d("this", "null2");
        }
        return closestAlarm;
    }

    /**
     * Here we check which is the earliest alarm still ahead today.
     */
    private Alarm findNextToday(ArrayList<Alarm> alarmArrayList) {

        // Unlike findEarliest, this only considers alarms strictly after now.
        Alarm closestAlarm = null;

        /* Alarm's closest time */
        int alarmClosestHour = 999999999;
        int alarmClosestMinute = 999999999;

        /* Current device date and time */
        Calendar calendarNow = Calendar.getInstance();
        int hour = calendarNow.get(Calendar.HOUR_OF_DAY);
        int minute = calendarNow.get(Calendar.MINUTE);

        /* Use the override alarm's time instead of the current time */
        if (useOverrideTime) {

            String alarmTimeS[] = overrideAlarm.time.split(":");

            hour = Integer.parseInt(alarmTimeS[0]);
            minute = Integer.parseInt(alarmTimeS[1]);
        }

        /* Flag to indicate if we have an closest alarm */
        boolean isEarlier = false;

        for (Alarm a : alarmArrayList) {

            String alarmTimeS[] = a.time.split(":");

            Log.d("this", "in friday " + hour + " " + Integer.parseInt(alarmTimeS[0]) + " " + a);
            // Same hour needs a later minute; a later hour qualifies at any minute; earlier hours
            // are skipped. Example: at 08:20, from 08:10, 08:40 and 09:05, the 08:10 alarm is
            // skipped and 08:40 is returned.
            if (hour == Integer.parseInt(alarmTimeS[0])) {
                if (minute < Integer.parseInt(alarmTimeS[1])) {
                    if (alarmClosestHour > Integer.parseInt(alarmTimeS[0])) {
                        alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                        alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                        closestAlarm = a;
                        isEarlier = true;
                        Log.d("this", "in friday1 -------------------------------------------------" + a);
                    } else if (alarmClosestHour == Integer.parseInt(alarmTimeS[0]) && alarmClosestMinute > Integer.parseInt(alarmTimeS[1])) {
                        alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                        alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                        closestAlarm = a;
                        isEarlier = true;
                        Log.d("this", "in friday2 -------------------------------------------------" + a);
                    }
                }
            } else if (hour < Integer.parseInt(alarmTimeS[0])) {
                if (alarmClosestHour > Integer.parseInt(alarmTimeS[0])) {
                    alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                    alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                    closestAlarm = a;
                    isEarlier = true;
                    Log.d("this", "in friday3 -------------------------------------------------" + a);
                } else if (alarmClosestHour == Integer.parseInt(alarmTimeS[0]) && alarmClosestMinute > Integer.parseInt(alarmTimeS[1])) {
                    alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                    alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                    closestAlarm = a;
                    isEarlier = true;
                    Log.d("this", "in friday4 -------------------------------------------------" + a);
                }
            }
        }

        // Returns null when the list is empty or every alarm is at or before now.
        if ((alarmArrayList.size() <= 0) || !isEarlier) {
            closestAlarm = null;
            Log.d("this", "null1");
        }

        return closestAlarm;
    }

    /**
     * Stores the earliest alarm still ahead today in closestAlarm and
     * returns whether one was found.
     */
    private boolean updateClosestToday(ArrayList<Alarm> alarmArrayList) {

        /* Alarm's closest time */
        int alarmClosestHour = 999999999;
        int alarmClosestMinute = 999999999;

        /* Current device date and time */
        Calendar calendarNow = Calendar.getInstance();
        int hour = calendarNow.get(Calendar.HOUR_OF_DAY);
        int minute = calendarNow.get(Calendar.MINUTE);

        /* Use the override alarm's time instead of the current time */
        if (useOverrideTime) {

            String alarmTimeS[] = overrideAlarm.time.split(":");

            hour = Integer.parseInt(alarmTimeS[0]);
            minute = Integer.parseInt(alarmTimeS[1]);
        }

        /* Flag to indicate if we have an closest alarm */
        boolean isEarlier = false;

        // Same filter as findNextToday, but the winner goes into the closestAlarm field. The field
        // is left untouched when nothing qualifies.
        for (Alarm a : alarmArrayList) {

            String alarmTimeS[] = a.time.split(":");

            if (hour == Integer.parseInt(alarmTimeS[0])) {
                if (minute < Integer.parseInt(alarmTimeS[1])) {
                    if (alarmClosestHour > Integer.parseInt(alarmTimeS[0])) {
                        alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                        alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                        closestAlarm = a;
                        isEarlier = true;
                        Log.d("this", "in friday1 -------------------------------------------------" + a);
                    } else if (alarmClosestHour == Integer.parseInt(alarmTimeS[0]) && alarmClosestMinute > Integer.parseInt(alarmTimeS[1])) {
                        alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                        alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                        closestAlarm = a;
                        isEarlier = true;
                        Log.d("this", "in friday2 -------------------------------------------------" + a);
                    }
                }
            } else if (hour < Integer.parseInt(alarmTimeS[0])) {
                if (alarmClosestHour > Integer.parseInt(alarmTimeS[0])) {
                    alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                    alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                    closestAlarm = a;
                    isEarlier = true;
                    Log.d("this", "in friday3 -------------------------------------------------" + a);
                } else if (alarmClosestHour == Integer.parseInt(alarmTimeS[0]) && alarmClosestMinute > Integer.parseInt(alarmTimeS[1])) {
                    alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                    alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                    closestAlarm = a;
                    isEarlier = true;
                    Log.d("this", "in friday4 -------------------------------------------------" + a);
                }
            }
        }

        // True exactly when some alarm in the list lies after now.
        return !((alarmArrayList.size() <= 0) || !isEarlier);

    }

    /**
     * Stores the earliest alarm of the list in closestAlarm and returns
     * whether one was found.
     */
    private boolean updateClosestAny(ArrayList<Alarm> alarmArrayList, boolean todayPassed) {

        /* Alarm's closest time */
        int alarmClosestHour = 999999999;
        int alarmClosestMinute = 999999999;

        /* Current hour */
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);

        /* Use the override alarm's hour instead of the current hour */
        if (useOverrideTime) {

            String alarmTimeS[] = overrideAlarm.time.split(":");
            hour = Integer.parseInt(alarmTimeS[0]);
        }

        /* Flag to indicate whether we have a closest alarm */
        boolean isEarlier = false;

        // Every alarm competes regardless of now. This suits a later weekday, where all times are
        // in the future, and the same weekday one week on.
        for (Alarm a : alarmArrayList) {

            String alarmTimeS[] = a.time.split(":");

            Log.d("this", "in friday " + hour + " " + Integer.parseInt(alarmTimeS[0]) + " " + a);
            if (alarmClosestHour > Integer.parseInt(alarmTimeS[0])) {
                alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                closestAlarm = a;
                isEarlier = true;
                Log.d("this", "in friday1 -------------------------------------------------" + a);
            } else if (alarmClosestHour == Integer.parseInt(alarmTimeS[0]) && alarmClosestMinute > Integer.parseInt(alarmTimeS[1])) {
                alarmClosestHour = Integer.parseInt(alarmTimeS[0]);
                alarmClosestMinute = Integer.parseInt(alarmTimeS[1]);
                closestAlarm = a;
                isEarlier = true;
                Log.d("this", "in friday2 -------------------------------------------------" + a);
            }
        }

        // True for any non-empty list, since the sentinel always loses to the first alarm.
        return !((alarmArrayList.size() <= 0) || !isEarlier);
    }

    /**
     * Groups enabled alarms by day and returns the day ("1" = Sunday ... "7" = Saturday)
     * of the closest repeating alarm, or "nothing".
     */
    private String chooseAlarmDay(ArrayList<Alarm> arr) {

        // ok we have to try to pick the closest alarm
        // first we pick today's
        // let's get today's
        Calendar today = Calendar.getInstance();

        String alarmDay;

        // An alarm with several repeat days is added to each matching day's list, so one alarm can
        // appear in several lists.
        ArrayList<Alarm> sunday = new ArrayList<>();
        ArrayList<Alarm> monday = new ArrayList<>();
        ArrayList<Alarm> tuesday = new ArrayList<>();
        ArrayList<Alarm> wednesday = new ArrayList<>();
        ArrayList<Alarm> thursday = new ArrayList<>();
        ArrayList<Alarm> friday = new ArrayList<>();
        ArrayList<Alarm> saturday = new ArrayList<>();

        ArrayList<Alarm> never = new ArrayList<>();

        boolean neverStatus = true;

        // we group alarms by day
        for (Alarm a : arr) {

            // Only alarms whose status is "1" take part; others are dropped before grouping.
            if (a.status.equals("1")) {

                // Reset for each alarm, so one alarm's repeat days do not affect the next.
                neverStatus = true;

                if (a.daySun.equals("1")) {
                    sunday.add(a);
                    neverStatus = false;
                }
                if (a.dayMon.equals("1")) {
                    monday.add(a);
                    neverStatus = false;
                }
                if (a.dayTue.equals("1")) {
                    tuesday.add(a);
                    neverStatus = false;
                }
                if (a.dayWed.equals("1")) {
                    wednesday.add(a);
                    neverStatus = false;
                }
                if (a.dayThu.equals("1")) {
                    thursday.add(a);
                    neverStatus = false;
                }
                if (a.dayFri.equals("1")) {
                    friday.add(a);
                    neverStatus = false;
                }
                if (a.daySat.equals("1")) {
                    saturday.add(a);
                    neverStatus = false;
                }
                // An enabled alarm with no day flag set goes to the list for alarms without repeat
                // days.
                if (neverStatus) never.add(a);
            }
        }

        // debugging info
        Log.d("this", "arar_sun");
        logAlarms(sunday);
        Log.d("this", "arar_mon");
        logAlarms(monday);
        Log.d("this", "arar_tue");
        logAlarms(tuesday);
        Log.d("this", "arar_wed");
        logAlarms(wednesday);
        Log.d("this", "arar_thu");
        logAlarms(thursday);
        Log.d("this", "arar_fri");
        logAlarms(friday);
        Log.d("this", "arar_sat");
        logAlarms(saturday);
        Log.d("this", "arar_never");
        logAlarms(never);

        // the closest alarm without repeat days
        neverAlarm = findNextAlarm(never);

        //if we have today
        if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {

            // Today's list counts only alarms still ahead. The following six days then take their
            // earliest time. Finally today's list is tried again with updateClosestAny, catching
            // an alarm that already passed today and next rings a week later. The first match sets
            // closestAlarm and the returned day.
            if (updateClosestToday(sunday))
                alarmDay = "1";
            else if (updateClosestAny(monday, false))
                alarmDay = "2";
            else if (updateClosestAny(tuesday, false))
                alarmDay = "3";
            else if (updateClosestAny(wednesday, false))
                alarmDay = "4";
            else if (updateClosestAny(thursday, false))
                alarmDay = "5";
            else if (updateClosestAny(friday, false))
                alarmDay = "6";
            else if (updateClosestAny(saturday, false))
                alarmDay = "7";
            else if (updateClosestAny(sunday, false))
                alarmDay = "1";
            else
                alarmDay = "nothing";

        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {

            if (updateClosestToday(monday))
                alarmDay = "2";
            else if (updateClosestAny(tuesday, false))
                alarmDay = "3";
            else if (updateClosestAny(wednesday, false))
                alarmDay = "4";
            else if (updateClosestAny(thursday, false))
                alarmDay = "5";
            else if (updateClosestAny(friday, false))
                alarmDay = "6";
            else if (updateClosestAny(saturday, false))
                alarmDay = "7";
            else if (updateClosestAny(sunday, false))
                alarmDay = "1";
            else if (updateClosestAny(monday, false))
                alarmDay = "2";
            else
                alarmDay = "nothing";
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {

            if (updateClosestToday(tuesday))
                alarmDay = "3";
            else if (updateClosestAny(wednesday, false))
                alarmDay = "4";
            else if (updateClosestAny(thursday, false))
                alarmDay = "5";
            else if (updateClosestAny(friday, false))
                alarmDay = "6";
            else if (updateClosestAny(saturday, false))
                alarmDay = "7";
            else if (updateClosestAny(sunday, false))
                alarmDay = "1";
            else if (updateClosestAny(monday, false))
                alarmDay = "2";
            else if (updateClosestAny(tuesday, false))
                alarmDay = "3";
            else
                alarmDay = "nothing";
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {

            if (updateClosestToday(wednesday))
                alarmDay = "4";
            else if (updateClosestAny(thursday, false))
                alarmDay = "5";
            else if (updateClosestAny(friday, false))
                alarmDay = "6";
            else if (updateClosestAny(saturday, false))
                alarmDay = "7";
            else if (updateClosestAny(sunday, false))
                alarmDay = "1";
            else if (updateClosestAny(monday, false))
                alarmDay = "2";
            else if (updateClosestAny(tuesday, false))
                alarmDay = "3";
            else if (updateClosestAny(wednesday, false))
                alarmDay = "4";
            else
                alarmDay = "nothing";
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {

            if (updateClosestToday(thursday))
                alarmDay = "5";
            else if (updateClosestAny(friday, false))
                alarmDay = "6";
            else if (updateClosestAny(saturday, false))
                alarmDay = "7";
            else if (updateClosestAny(sunday, false))
                alarmDay = "1";
            else if (updateClosestAny(monday, false))
                alarmDay = "2";
            else if (updateClosestAny(tuesday, false))
                alarmDay = "3";
            else if (updateClosestAny(wednesday, false))
                alarmDay = "4";
            else if (updateClosestAny(thursday, false))
                alarmDay = "5";
            else
                alarmDay = "nothing";
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {

            // Example: Friday 18:00, Friday has only 07:00, Saturday is empty and Sunday has
            // 09:00. updateClosestToday(friday) and the Saturday check fail, so closestAlarm
            // becomes the 09:00 alarm and "1" is returned.
            if (updateClosestToday(friday)) {
                alarmDay = "6";
                Log.d("this", "in friday ");
            } else if (updateClosestAny(saturday, false)) {
                alarmDay = "7";
                Log.d("this", "in friday2 ");
            } else if (updateClosestAny(sunday, false)) {
                alarmDay = "1";
                Log.d("this", "in friday3 ");
            } else if (updateClosestAny(monday, false))
                alarmDay = "2";
            else if (updateClosestAny(tuesday, false))
                alarmDay = "3";
            else if (updateClosestAny(wednesday, false))
                alarmDay = "4";
            else if (updateClosestAny(thursday, false))
                alarmDay = "5";
            else if (updateClosestAny(friday, false))
                alarmDay = "6";

            else alarmDay = "nothing";
        } else if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {

            // If Saturday's 06:00 alarm is the only repeating one and it is now 08:00, every day
            // fails until the final Saturday check, which returns "7" for next week.
            if (updateClosestToday(saturday))
                alarmDay = "7";
            else if (updateClosestAny(sunday, false))
                alarmDay = "1";
            else if (updateClosestAny(monday, false))
                alarmDay = "2";
            else if (updateClosestAny(tuesday, false))
                alarmDay = "3";
            else if (updateClosestAny(wednesday, false))
                alarmDay = "4";
            else if (updateClosestAny(thursday, false))
                alarmDay = "5";
            else if (updateClosestAny(friday, false))
                alarmDay = "6";
            else if (updateClosestAny(saturday, false))
                alarmDay = "7";
            else
                alarmDay = "nothing";
        } else
            alarmDay = "nothing";

        // The value is "1" to "7", matching Calendar.DAY_OF_WEEK. It is "nothing" when no enabled
        // repeating alarm exists, in which case closestAlarm was not written by this call.
        return alarmDay;

    }
}
