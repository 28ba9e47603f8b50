/*
 * Holds one stored alarm as strings and turns its time and day flags into display text. The static
 * helpers and deleteChildAlarms each read every row through AlarmDatabase.getAllAlarms and rebuild
 * it with the 20-argument constructor from columns 0 to 19, closing the cursor after the loop.
 * checkAlarms deletes hidden alarms whose ring time has passed, getAlarms returns alarms filtered
 * by the hidden flag and DeviceUtils.buildType, and deleteChildAlarms deletes hidden rows whose
 * refId matches a given alarm. Read am only after formatTime has run, and dayFlags only after
 * formatDays.
 */
package pk.renredor.alarmo.library.alarm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.DeviceUtils;

public class Alarm {
	public String alarmId;
	public String title = "";
	public String time;
	/**
	 * Each day field is compared with "1" to mean the alarm repeats that day; any other value
	 * counts as off, and formatDays needs all seven to be non-null.
	 */
	public String dayMon;
	public String dayTue;
	public String dayWed;
	public String dayThu;
	public String dayFri;
	public String daySat;
	public String daySun;
	public String ringtone;
	public String ringtoneType;
	public String vibration;
	public String offMethod;
	public String shakeCount;
	public String mathCount;
	public String status;
	/**
	 * "1" marks a hidden alarm; checkAlarms, getAlarms and deleteChildAlarms all test for exactly
	 * that string.
	 */
	public String hidden = "0";
	public String refId;
	public String createdOn;
	// index 7 marks "every day", index 8 marks "no day"
	boolean[] dayFlags = { false, false, false, false, false, false, false,
			false, false };
	/**
	 * Only formatTime writes this, so it keeps its false default until formatTime is called.
	 */
	public boolean am;

	public Alarm() {
	}

	/**
	 * Leaves alarmId, refId and createdOn null and hidden at "0", so methods that parse alarmId or
	 * split createdOn cannot use an object built this way.
	 */
	public Alarm(String title, String time, String dayMon, String dayTue,
			String dayWed, String dayThu, String dayFri, String daySat,
			String daySun, String ringtone, String ringtoneType,
			String vibration, String offMethod, String shakeCount,
			String mathCount, String status) {
		this.title = title;
		this.time = time;
		this.dayMon = dayMon;
		this.dayTue = dayTue;
		this.dayWed = dayWed;
		this.dayThu = dayThu;
		this.dayFri = dayFri;
		this.daySat = daySat;
		this.daySun = daySun;
		this.ringtone = ringtone;
		this.ringtoneType = ringtoneType;
		this.vibration = vibration;
		this.offMethod = offMethod;
		this.shakeCount = shakeCount;
		this.mathCount = mathCount;
		this.status = status;
	}

	/**
	 * Parameter order matches the column order 0 to 19 that every cursor read in this class passes
	 * in.
	 */
	public Alarm(String alarmId, String title, String time, String dayMon,
			String dayTue, String dayWed, String dayThu, String dayFri,
			String daySat, String daySun, String ringtone,
			String ringtoneType, String vibration, String offMethod,
			String shakeCount, String mathCount, String status, String hidden,
			String refId, String createdOn) {
		this.alarmId = alarmId;
		this.title = title;
		this.time = time;
		this.dayMon = dayMon;
		this.dayTue = dayTue;
		this.dayWed = dayWed;
		this.dayThu = dayThu;
		this.dayFri = dayFri;
		this.daySat = daySat;
		this.daySun = daySun;
		this.ringtone = ringtone;
		this.ringtoneType = ringtoneType;
		this.vibration = vibration;
		this.offMethod = offMethod;
		this.shakeCount = shakeCount;
		this.mathCount = mathCount;
		this.status = status;
		this.hidden = hidden;
		this.refId = refId;
		this.createdOn = createdOn;
	}

	@Override
	public String toString() {
		return "id is: " + this.alarmId + " title is: " + this.title + " time is: "
				+ this.time + " day_mon is: " + this.dayMon + " day_tue is: "
				+ this.dayTue + " day_wed is: " + this.dayWed + " day_thu is: "
				+ this.dayThu + " day_fri is: "
				+ this.dayFri + " day_sat is: " + this.daySat + " day_sun is: "
				+ this.daySun + " ringtone is: " + this.ringtone
				+ " ringtone_type is: " + this.ringtoneType + " vibration is: "
				+ this.vibration + " off_method is: " + this.offMethod
				+ " shake_count is: " + this.shakeCount + " math_count: is "
				+ this.mathCount + " status is: " + this.status + " hidden is "
				+ this.hidden + " ref_id: " + this.refId + " created_on: "
				+ this.createdOn;
	}

	/**
	 * Expects "H:M" with a 24-hour hour and pads both parts to two digits, so "7:5" gives "07:05",
	 * "0:30" gives "12:30" and "13:45" gives "01:45". It also sets am as a side effect: false for
	 * hours 12 to 23 and true for 0 to 11.
	 */
	public String formatTime() {
		String[] t = this.time.split(":");
		Log.d("this", "time for am pm " + t[0]);
		int tHour = Integer.parseInt(t[0]);
		String tMin = t[1];

		if (tHour >= 12) {
			// Hour 12 stays 12, so "12:10" gives "12:10" with am false, while 13 to 23 drop by
			// twelve.
			if (tHour != 12)
				tHour = tHour - 12;

			this.am = false;
		} else {
			if (tHour == 0) {
				tHour = 12;
			}

			this.am = true;
		}

		Log.d("this", "helll yea0: " + tHour);
		t[0] = "" + tHour;
		if (t[0].length() == 1) {
			Log.d("this", "helll yea1: " + tHour);
			t[0] = "0" + tHour;
		} else {
			Log.d("this", "helll yea2: " + tHour);
			t[0] = "" + tHour;
		}

		// The minute is never parsed, only padded, so a two-character minute passes through
		// unchanged.
		if (t[1].length() == 1) {
			Log.d("this", "helll yea3: " + tHour);
			t[1] = "0" + tMin;
		} else {
			Log.d("this", "helll yea4: " + tHour);
			t[1] = "" + tMin;
		}
		
		String s = t[0] + ":" + t[1];

		Log.d("this", "time:: " + s + " " + this.am);
		return s;
	}

	public String formatDays() {
		String returnStr = "";

		Log.d("this", "i am right");
		boolean everyDay = false;
		boolean never = false;

		String daysStr = "";
		// everyDay starts true only when Monday is on and any later day that is off clears it.
		// never starts true only when Monday is off and any later day that is on clears it. So
		// both can end false, but never both true.
		if (dayMon.equals("1")) {
			daysStr += "Mon, ";
			everyDay = true;
		} else {
			never = true;
		}
		if (dayTue.equals("1")) {
			daysStr += "Tue, ";
			never = false;
		} else {
			everyDay = false;
		}
		if (dayWed.equals("1")) {
			daysStr += "Wed, ";
			never = false;
		} else {
			everyDay = false;
		}
		if (dayThu.equals("1")) {
			daysStr += "Thu, ";
			never = false;
		} else {
			everyDay = false;
		}
		if (dayFri.equals("1")) {
			daysStr += "Fri, ";
			never = false;
		} else {
			everyDay = false;
		}
		if (daySat.equals("1")) {
			daysStr += "Sat, ";
			never = false;
		} else {
			everyDay = false;
		}
		if (daySun.equals("1")) {
			daysStr += "Sun, ";
			never = false;
		} else {
			everyDay = false;
		}

		Log.d("this", "here is the str " + daysStr);

		// For example, Monday unset and Tuesday to Sunday set leaves both flags false, so the
		// result is the list "Tue, Wed, Thu, Fri, Sat, Sun" rather than "Everyday".
		if (everyDay == false && never == false) {
			// drop the trailing ", "
			char arr[] = daysStr.toCharArray();
			// Copies all but the last two characters, so "Mon, Wed, " becomes "Mon, Wed".
			for (int i = 0; i < arr.length - 2; i++)
				returnStr += arr[i];
			dayFlags[8] = false;
			dayFlags[7] = false;
		} else if (everyDay == true) {
			returnStr = "Everyday";
			dayFlags[7] = true;
			dayFlags[8] = false;
		} else if (never == true) {
			returnStr = "Never";
			dayFlags[7] = false;
			dayFlags[8] = true;
		}

		return returnStr;
	}

	public static void checkAlarms(Context context) {
		// Read once before the loop, so every hidden alarm is compared against the same moment.
		Calendar today = Calendar.getInstance();

		AlarmDatabase alarmDatabase = new AlarmDatabase(context);
		Cursor cursor = alarmDatabase.getAllAlarms();
		Alarm alarm;
		if (cursor.moveToFirst()) {
			do {
				// The column index must line up with the constructor's parameters from alarmId
				// through createdOn; a change to the table order shifts every field.
				alarm = new Alarm(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9),
						cursor.getString(10), cursor.getString(11),
						cursor.getString(12), cursor.getString(13),
						cursor.getString(14), cursor.getString(15),
						cursor.getString(16), cursor.getString(17),
						cursor.getString(18), cursor.getString(19));
				// time must be "H:M" with a 24-hour hour, since t[0] and t[1] become the hour of
				// day and minute below.
				String[] t = alarm.time.split(":");
				Log.d("this", "testing! " + alarm.hidden + " " + alarm);
				if (alarm.hidden.equals("1")) {
					// hidden alarms whose day (createdOn, "d-m-yyyy" with the month from 0) and time
					// have passed are removed, so a snooze past midnight stays until it rings
					String[] d = alarm.createdOn.split("-");
					Calendar ringsAt = Calendar.getInstance();
					// clear() zeroes seconds and milliseconds, which getInstance would otherwise
					// fill from the current moment. The built time then sits exactly on the
					// minute.
					ringsAt.clear();
					ringsAt.set(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]),
							Integer.parseInt(t[0]), Integer.parseInt(t[1]));
					// after is strict, so an alarm whose ring minute equals the current instant is
					// deleted as well.
					if (!ringsAt.after(today)) {
						alarmDatabase.deleteAlarm(Integer
								.parseInt(alarm.alarmId));
					}
					
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
					Calendar calTest = Calendar.getInstance();
					Calendar calResult = Calendar.getInstance();
					
					Date date = null;
					Date newDate = null;
					try {
						date = dateFormat.parse("01-01-2013");
						newDate = dateFormat.parse("02-01-2013");
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					calTest.setTime(date);
					calResult.setTime(newDate);
					
					Log.d("this", "Compare Result : "+ calResult.compareTo(calTest));
					Log.d("this", "Compare Result : "+ calTest.compareTo(calResult));
				}
			} while (cursor.moveToNext());
		}

		cursor.close();
	}
	
	public static ArrayList<Alarm> getAlarms(Context context, boolean includeHiddenAlarms) {
		ArrayList<Alarm> alarms = new ArrayList<Alarm>();
		Alarm alarm;

		AlarmDatabase alarmDatabase = new AlarmDatabase(context);
		Cursor cursor = alarmDatabase.getAllAlarms();
		if (cursor.moveToFirst()) {
			do {
				alarm = new Alarm(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9),
						cursor.getString(10), cursor.getString(11),
						cursor.getString(12), cursor.getString(13),
						cursor.getString(14), cursor.getString(15),
						cursor.getString(16), cursor.getString(17),
						cursor.getString(18), cursor.getString(19));
				
				// Calling formatTime here sets am on every alarm that gets returned. Removing this
				// call leaves am at its default on the returned objects.
				Log.d("this", "ALARM!! " + alarm.alarmId + " " + alarm.formatTime() + " " + alarm.hidden + " ");
				
				// When buildType is "build", every row is returned and includeHiddenAlarms has no
				// effect.
				if(DeviceUtils.buildType.equals("build"))
					alarms.add(alarm);
				else {
					// This amounts to adding the alarm unless it is hidden and includeHiddenAlarms
					// is false. Visible alarms are always added, and hidden ones only when the
					// flag is true.
					if(((alarm.hidden.equals("1") && includeHiddenAlarms) || !(alarm.hidden.equals("1")))) {
						alarms.add(alarm);
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return alarms;
	}
	
	/**
	 * Uses only its arguments and no fields of this object. It looks up the parent by refId and
	 * compares against the alarmId the database returns for it.
	 */
	public void deleteChildAlarms(Context context, int refId) {
		AlarmDatabase alarmDatabase = new AlarmDatabase(context);
		Alarm parent = alarmDatabase.getAlarm("" + refId);
		
		Cursor cursor = alarmDatabase.getAllAlarms();
		Alarm child;
		if (cursor.moveToFirst()) {
			do {
				child = new Alarm(cursor.getString(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5),
						cursor.getString(6), cursor.getString(7),
						cursor.getString(8), cursor.getString(9),
						cursor.getString(10), cursor.getString(11),
						cursor.getString(12), cursor.getString(13),
						cursor.getString(14), cursor.getString(15),
						cursor.getString(16), cursor.getString(17),
						cursor.getString(18), cursor.getString(19));
				
				// Both conditions are needed: a visible alarm that happens to carry the same refId
				// is kept, and only hidden copies tied to the parent are removed.
				if(child.hidden.equals("1") && child.refId.equals(parent.alarmId)) {
					alarmDatabase.deleteAlarm(Integer.parseInt(child.alarmId));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
}
