package pk.renredor.alarmo.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import pk.renredor.alarmo.library.alarm.Alarm;

/**
 * One alarms table. Columns 0 to 19 follow the twenty-argument Alarm constructor, from id to
 * created_on. Column 20, ringing, is "1" while the alarm's popup is open, so BootBroadcaster can
 * reopen it after a reboot.
 */
public class AlarmDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alarmo.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_ALARMS = "alarms";

    public AlarmDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_ALARMS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, time TEXT, "
                + "day_mon TEXT, day_tue TEXT, day_wed TEXT, day_thu TEXT, day_fri TEXT, day_sat TEXT, day_sun TEXT, "
                + "ringtone TEXT, ringtone_type TEXT, vibration TEXT, off_method TEXT, shake_count TEXT, math_count TEXT, "
                + "status TEXT, hidden TEXT DEFAULT '0', ref_id TEXT, created_on TEXT, ringing TEXT DEFAULT '0')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /**
     * Every row, visible ones (hidden "0") before hidden snooze copies, each group by id. The
     * alarm list takes a row's id from the same position, so this order must match it.
     */
    public Cursor getAllAlarms() {
        return getReadableDatabase().query(TABLE_ALARMS, null, null, null, null, null, "hidden, id");
    }

    /**
     * Returns null when no row has this id.
     */
    public Alarm getAlarm(String id) {
        return findAlarm("id = ?", id);
    }

    public void insertAlarm(Alarm alarm) {
        ContentValues values = alarmValues(alarm);
        values.put("hidden", alarm.hidden);
        values.put("ref_id", alarm.refId);
        values.put("created_on", alarm.createdOn);
        getWritableDatabase().insert(TABLE_ALARMS, null, values);
    }

    /**
     * Writes the fields the sixteen-argument constructor sets, title to status.
     */
    public void updateAlarm(Alarm alarm, int id) {
        getWritableDatabase().update(TABLE_ALARMS, alarmValues(alarm), "id = ?", new String[]{"" + id});
    }

    public void deleteAlarm(int id) {
        getWritableDatabase().delete(TABLE_ALARMS, "id = ?", new String[]{"" + id});
    }

    /**
     * Flips alarm.status between "1" and "0" and stores it in row id. The alarm object is changed
     * too, so a list row that keeps it stays in step with the table.
     */
    public void changeStatus(String id, Alarm alarm) {
        alarm.status = alarm.status.equals("1") ? "0" : "1";
        ContentValues values = new ContentValues();
        values.put("status", alarm.status);
        getWritableDatabase().update(TABLE_ALARMS, values, "id = ?", new String[]{id});
    }

    /**
     * Marks the alarm as ringing until disableAlarm.
     */
    public void enableAlarm(String id) {
        setRinging(id, "1");
    }

    public void disableAlarm(String id) {
        setRinging(id, "0");
    }

    /**
     * The alarm marked as ringing, or null when there is none.
     */
    public Alarm getEnabledAlarm() {
        return findAlarm("ringing = ?", "1");
    }

    public void logAlarms() {
        Cursor cursor = getAllAlarms();
        while (cursor.moveToNext()) {
            Log.d("this", "db alarm: " + toAlarm(cursor));
        }
        cursor.close();
    }

    private void setRinging(String id, String ringing) {
        ContentValues values = new ContentValues();
        values.put("ringing", ringing);
        getWritableDatabase().update(TABLE_ALARMS, values, "id = ?", new String[]{id});
    }

    private Alarm findAlarm(String selection, String value) {
        Cursor cursor = getReadableDatabase().query(TABLE_ALARMS, null, selection, new String[]{value}, null, null, null);
        Alarm alarm = cursor.moveToFirst() ? toAlarm(cursor) : null;
        cursor.close();
        return alarm;
    }

    private static Alarm toAlarm(Cursor cursor) {
        return new Alarm(cursor.getString(0), cursor.getString(1),
                cursor.getString(2), cursor.getString(3),
                cursor.getString(4), cursor.getString(5),
                cursor.getString(6), cursor.getString(7),
                cursor.getString(8), cursor.getString(9),
                cursor.getString(10), cursor.getString(11),
                cursor.getString(12), cursor.getString(13),
                cursor.getString(14), cursor.getString(15),
                cursor.getString(16), cursor.getString(17),
                cursor.getString(18), cursor.getString(19));
    }

    private static ContentValues alarmValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("title", alarm.title);
        values.put("time", alarm.time);
        values.put("day_mon", alarm.dayMon);
        values.put("day_tue", alarm.dayTue);
        values.put("day_wed", alarm.dayWed);
        values.put("day_thu", alarm.dayThu);
        values.put("day_fri", alarm.dayFri);
        values.put("day_sat", alarm.daySat);
        values.put("day_sun", alarm.daySun);
        values.put("ringtone", alarm.ringtone);
        values.put("ringtone_type", alarm.ringtoneType);
        values.put("vibration", alarm.vibration);
        values.put("off_method", alarm.offMethod);
        values.put("shake_count", alarm.shakeCount);
        values.put("math_count", alarm.mathCount);
        values.put("status", alarm.status);
        return values;
    }
}
