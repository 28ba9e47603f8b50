/*
 * Lets the user create a new alarm or edit a stored one. The chosen time, repeat days, sound,
 * vibration and off method are kept in fields and written to AlarmDatabase when the alarm is
 * saved. onCreate reads the intent extras to pick the mode: edit mode loads the stored row into
 * the fields and views, and new mode shows a time ten minutes ahead. Each setting opens its own
 * Dialog, kept in currentDialog so the shared button handler and the activity callbacks can reach
 * it; the days and off-method dialogs snapshot their state and restore it on cancel. System
 * ringtone and music picks return through onActivityResult with request codes 1 and 2, music first
 * passing a storage permission check with code 6, while loud and melody sounds come from asset
 * folders and are previewed with a MediaPlayer. Saving or deleting first removes the alarm's
 * scheduled child alarms, then changes the database, then asks NextAlarmResolver to refresh the
 * upcoming alarm.
 */
package pk.renredor.alarmo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.library.AdsHelper;
import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.AppController;
import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.alarm.Alarm;
import pk.renredor.alarmo.library.alarm.NextAlarmResolver;

public class AddAlarmActivity extends AppCompatActivity {

    /**
     * Holds the ringtone options dialog while the storage permission request is pending, so
     * onRequestPermissionsResult can still hand it to openMusicPicker after the system prompt
     * returns.
     */
    Dialog musicDialog;
    /**
     * Player for loud and melody previews. It is null until the first preview. playPreview pauses
     * and releases the old player before creating a new one, and both buttons of the list dialog
     * stop it.
     */
    MediaPlayer mediaPlayer;
    private Tracker tracker;

    /**
     * Becomes true only when onCreate parsed an id from the extras. It selects update over insert
     * in saveAlarm, moves the time picker to the stored time, and makes the save handler check the
     * stored status first.
     */
    boolean existingAlarm = false;
    /**
     * Database id of the alarm being edited. findAlarmInDb compares it as text against column 0 of
     * each row, and deleteChildAlarms and deleteAlarm take it directly; it stays -1 for a new
     * alarm.
     */
    int alarmId = -1;
    /**
     * Time as unpadded 24-hour "H:M" text, for example "7:5" for 07:05. The value "-1" means no
     * time was chosen, and saveAlarm then takes the clock time plus ten minutes.
     */
    String alarmTime = "-1";
    Dialog exitDialog;
    /**
     * Chooses which asset list the shared list dialog shows. When true, the list, preview and OK
     * use the loud folder, .ogg files and type 3; when false they use melody, .mp3 files and type
     * 4.
     */
    private boolean loudMode = false;
    /*
    Ringtones stuff
     */
    private String lastRingtoneType = "";
    /**
     * Sound reference saved for types 0 and 1. After OK in a loud or melody list it holds the file
     * number parsed as a Uri, which is non-null, so saveAlarm's null fallback does not replace the
     * number.
     */
    Uri ringtoneUri = Settings.System.DEFAULT_RINGTONE_URI;

    //relating to days dialog
    boolean[] repeatDays = {false, false, false, false, false, false, false, false, false}; //every day flag and none flag
    /**
     * Dialog currently in front. The shared button handler, onActivityResult, the all-days
     * checkbox handler and refreshAlarmOffText all act on it. The days, off-method and list
     * openers set it before showing; the ringtone options dialog is stored here only when a picker
     * is launched from it.
     */
    Dialog currentDialog;
    boolean vibrate = false;
    int ringtoneType = 0; //0 = ringtone 1=music 2=silent 3=loud 4=melody
    /**
     * Title of the last system ringtone picked, set in onActivityResult and shown in the label.
     * saveAlarm stores the URI, not this title.
     */
    String ringtoneTitle = "Default";
    /**
     * Reset to false each time a loud or melody list is opened; only the list's OK button sets it
     * to true, together with the ringtone type and the main label.
     */
    boolean loudConfirmed = false;
    /**
     * Number of files in the asset folder for the current list, taken from loadRingtoneFiles.
     * Rows, view ids and selectable numbers all run from 1 to this count.
     */
    int ringtoneCount = 0;
    /**
     * 1-based number of the chosen loud or melody file. saveAlarm stores it as the ringtone text
     * for types 3 and 4, and playPreview opens the asset file named by this number.
     */
    int selectedRingtone = 1;
    /**
     * 0 is default, 1 is shake and 2 is math. saveAlarm writes the matching text and
     * applyAlarmMethod reads it back, treating any unknown text as 2.
     */
    int alarmOffMethod = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static counter in DeviceUtils, raised each time this screen is created and only logged
        // here, in onStop.
        DeviceUtils.interstitialCounter++;
        tracker = ((AppController) getApplication()).getTracker();

        int layout = R.layout.activity_add_alarm;
        boolean editing = false;
        String message = "";


        // getExtras() returns null when the intent has no extras, and parseInt throws on a missing
        // or non-numeric id. Either exception lands in the empty catch, which leaves alarmId at -1
        // and existingAlarm false, so the screen behaves as a new alarm.
        try {
            //if an intent parameter is int, like alarm_id
            Bundle extras = this.getIntent().getExtras();
            //Alarm ID
            String string_alarm_id = extras.getString("id");
            message = extras.getString("message");

            // Only the Toast depends on this build type check. The parse below runs for every
            // build type, and existingAlarm is set only when the parse succeeds.
            if(DeviceUtils.buildType.equals("build"))
                Toast.makeText(this, "id is " + string_alarm_id, Toast.LENGTH_SHORT).show();
                alarmId = Integer.parseInt(string_alarm_id);
            existingAlarm = true;

        } catch (Exception e) {
        }


        // Both branches inflate the same layout. The "second_screen" message is what turns on edit
        // mode: it reveals button4 (delete) and l_b and later loads the stored alarm. With no
        // extras, message stays "" and the new-alarm path runs.
        if (message.equals("second_screen")) {
            layout = R.layout.activity_add_alarm;
            setContentView(layout);
            (( Button) findViewById(R.id.button4)).setVisibility(View.VISIBLE);
            (( LinearLayout) findViewById(R.id.l_b)).setVisibility(View.VISIBLE);
            editing = true;

        } else {
            layout = R.layout.activity_add_alarm;
            setContentView(layout);
        }

        // Enable the Up button

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Loading comes after setContentView, because every apply step finds its view by id. New
        // alarms skip loading, and all fields keep their initial values.
        if (editing) {
            getSupportActionBar().setTitle("Edit Alarm");
            loadAlarm();
        } else {
            // A new alarm only shows a default time; alarmTime stays "-1" until the time picker
            // sets it.
            setDefaultTime();
        }


        // Rows l1 to l5 and the vibrate image open their settings on ACTION_UP.
        setupTouchListeners();

        /*
        Buttons
         */
        setupButtonTouch((Button) findViewById(R.id.button));
        // button3 has no branch of its own in setupButtonTouch, so it falls to the final else and
        // saves. button4 is the delete button that only edit mode makes visible.
        setupButtonTouch((Button) findViewById(R.id.button3));
        setupButtonTouch((Button) findViewById(R.id.button4));

        AdsHelper.loadBannerAd(this);
        AdsHelper.showBanner();
        // Built once and reused by the delete confirmation, which rewrites its message, hides the
        // thank-you text and sets new listeners on each press.
        createExitDialog();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Any menu item, the Up arrow included, closes the screen without saving.
            finish();

        return true;
    }

    private void createExitDialog() {
        exitDialog =new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog_exit);
        // The width is set after setContentView so the dialog spans the full screen width and
        // wraps its height.
        exitDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        AdsHelper.loadDialogAd(exitDialog);
    }

    @Override
    public void onPause() {
        AdsHelper.pauseAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsHelper.resumeAds();
        // A screen view hit is sent on every resume, so coming back from the ringtone or music
        // picker sends another one.
        tracker.setScreenName("Alarm Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("this", "MainActivity.when_to_show_interstetial_ads++; " + DeviceUtils.interstitialCounter);
    }

    @Override
    public void onDestroy() {
        AdsHelper.destroyAds();
        super.onDestroy();
    }

    /**
     * Turns the fields into the stored text form and writes one row. The save handler in
     * setupButtonTouch may change the row's status just before this runs, and the update below
     * keeps that status.
     */
    private void saveAlarm() {
        // The alarm's scheduled child alarms are removed before the row is rewritten.
        // NextAlarmResolver runs at the end, after the write.
        if (existingAlarm) {
            Alarm alarm = new Alarm();
            //If editing an existing alarm, cancel its scheduled alarms first.
            alarm.deleteChildAlarms(getApplicationContext(), alarmId);
        }

        AlarmDatabase db = new AlarmDatabase(this);
        EditText etTitle = (EditText) findViewById(R.id.editText6);

        // Seven "0"/"1" flags in the order applyDays reads them back, index 0 as dayMon through
        // index 6 as daySun. The every-day and none flags in repeatDays[7] and [8] are not stored.
        String[] days = {"0", "0", "0", "0", "0", "0", "0"};

        if (repeatDays[0]) {
            days[0] = "1";
        }
        if (repeatDays[1]) {
            days[1] = "1";
        }
        if (repeatDays[2]) {
            days[2] = "1";
        }
        if (repeatDays[3]) {
            days[3] = "1";
        }
        if (repeatDays[4]) {
            days[4] = "1";
        }
        if (repeatDays[5]) {
            days[5] = "1";
        }
        if (repeatDays[6]) {
            days[6] = "1";
        }

        int vibrationinfo;
        if (vibrate) {
            vibrationinfo = 1;
        } else {
            vibrationinfo = 0;
        }
        String alarmMethod;

        // Any value other than 0 or 1 is saved as "math". applyAlarmMethod reads every unknown
        // text as 2, so the round trip holds.
        if (alarmOffMethod == 0) {
            alarmMethod = "default";
        } else if (alarmOffMethod == 1) {
            alarmMethod = "shake";
        } else {
            alarmMethod = "math";
        }

        // Types 0 and 1 store the URI text, type 2 stores empty text, and types 3 and 4 store the
        // file number. For example, type 3 with selectedRingtone 3 stores "3" with type name
        // "loud". A type outside 0 to 4 keeps the default ringtone URI text and an empty type
        // name.
        String ringtone = "" + Settings.System.DEFAULT_RINGTONE_URI;
        String ringtoneTypeName = "";
        if (ringtoneType == 0) {
            ringtone = ringtoneUri + "";
            ringtoneTypeName = "ringtone";
        } else if (ringtoneType == 1) {
            ringtone = ringtoneUri + "";
            ringtoneTypeName = "music";
        } else if (ringtoneType == 2) {
            ringtone = "";
            ringtoneTypeName = "silent";
        } else if (ringtoneType == 3) {
            ringtone = selectedRingtone + "";
            ringtoneTypeName = "loud";
        } else if (ringtoneType == 4) {
            ringtone = selectedRingtone + "";
            ringtoneTypeName = "melody";
        }

        // A null ringtoneUri overrides whatever the branch above chose, even for silent, with the
        // default ringtone URI text.
        if (ringtoneUri == null) {
            ringtone = Settings.System.DEFAULT_RINGTONE_URI + "";
        }

        // No time was chosen, so the clock time plus ten minutes is used, written without padding.
        // For example 09:05 becomes "9:5", the same form onTimeSet writes.
        if (alarmTime.equals("-1")) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 10);

            alarmTime = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
            Log.d("this", "hola " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE));
        }


        // New rows use the 20-argument constructor, whose first argument comes before the title;
        // the trailing constants are the same for every new alarm.
        if (!existingAlarm) {
            Log.d("this", "!is_existing_alarm");
            db.insertAlarm(new Alarm("", etTitle.getText().toString(), alarmTime, days[0], days[1], days[2], days[3], days[4], days[5], days[6],
                    ringtone, ringtoneTypeName, "" + vibrationinfo, alarmMethod, "5",
                    "5",
                    "1", "0", "", "")

            );
        } else {
            Log.d("this", "is_existing_alarm");

            // The stored status is read back and passed to the update, so the row keeps its
            // current status, including a change the save handler made just before.
            Alarm alarm = findAlarmInDb();
            db.updateAlarm(new Alarm(etTitle.getText().toString(), alarmTime, days[0], days[1], days[2], days[3], days[4], days[5], days[6],
                    ringtone, ringtoneTypeName, "" + vibrationinfo, alarmMethod, "5", "5", "" + alarm.status), alarmId);

            // Only writes each row's title and status to the log.
            logAlarms(true);
        }
        // Runs after the insert or update, so the resolver sees the written row.
        new NextAlarmResolver().updateUpcomingAlarm(this);
    }

    /**
     * Loads the alarm being edited from the database into the views
     */
    private void loadAlarm() {
        // Each apply step fills a view and sets the matching field. Saving without touching a
        // setting therefore writes the stored value back unchanged.
        Alarm a = findAlarmInDb();
        Log.d("this", "checking_is a " + a);
        //-----------Days selected---------
        applyDays(a);

        //----AlarmMethod----//
        applyAlarmMethod(a);
        //-----------Label shown--------
        applyLabel(a);
        //-----------Vibrate------------
        applyVibrate(a);
        //---------------Time-----------------
        showAlarmTime(a);

        //---------------Ringtones-------------
        applyRingtone(a);
    }

    /**
     * Maps the stored type text back to ringtoneType and the label. Unknown text changes nothing,
     * leaving type 0 and the default URI. Loud and melody also set lastRingtoneType, so the list
     * dialog opens at the stored number instead of 1.
     */
    private void applyRingtone(Alarm a) {
        TextView textView = (TextView)findViewById(R.id.textView19);
        //---------------Ringtones-------------
        switch (a.ringtoneType) {
            case "ringtone":
                ringtoneUri = Uri.parse(a.ringtone);
                // The label uses the title RingtoneManager gives for the stored URI. Music shows
                // only the word Music, and silent the word Silent.
                Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
                textView.setText(ringtone.getTitle(this));
                ringtoneType = 0;
                break;
            case "music":
                ringtoneUri = Uri.parse(a.ringtone);
                textView.setText("Music");
                ringtoneType = 1;
                break;
            case "silent":
                textView.setText("Silent");
                ringtoneType = 2;
                break;
            case "loud":
                Log.d("this", "home error" + a.ringtone);
                // For these types the stored ringtone text is the file number, as saveAlarm writes
                // it. Non-numeric text makes parseInt throw here.
                selectedRingtone = Integer.parseInt(a.ringtone);
                textView.setText("Ringtone " + a.ringtone);
                lastRingtoneType = a.ringtoneType;
                ringtoneType = 3;
                break;
            case "melody":
                Log.d("this", "home error" + a.ringtone);
                selectedRingtone = Integer.parseInt(a.ringtone);
                textView.setText("Ringtone " + a.ringtone);
                lastRingtoneType = a.ringtoneType;
                ringtoneType = 4;
                break;
        }
    }

    /**
     * Shows the stored time with a suffix chosen from Alarm.am (set means " AM", as in onTimeSet).
     * It copies the raw stored time into alarmTime so saving and the time picker reuse it.
     */
    private void showAlarmTime(Alarm a) {
        TextView textView = (TextView) findViewById(R.id.textView17);

        Log.d("this", "time:: " + a.formatTime() + " " + a.am);
        if (a.am) {
            textView.setText(a.formatTime() + " AM");
        }
        else {
            textView.setText(a.formatTime() + " PM");
        }

        this.alarmTime = a.time;
    }

    /**
     * Shows the clock time plus ten minutes in 12-hour form; with the clock at 21:55 it shows
     * "10:05 PM". alarmTime stays "-1", so saveAlarm takes the clock again at save time rather
     * than reusing the shown value.
     */
    private void setDefaultTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 10);

        SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm aa");
        String time = dateFormat.format(calendar.getTime());

        TextView textView = (TextView) findViewById(R.id.textView17);
        textView.setText(time);
    }

    private void applyVibrate(Alarm a) {
        // The flag is set to the opposite of the stored value and then flipped by onVibrateClick,
        // which also draws the checkbox. Stored "1" gives false and then true; stored "0" gives
        // true and then false.
        vibrate = a.vibration.equals("0");
        // onVibrateClick does not use its View argument, so passing null is accepted.
        onVibrateClick(null);
    }

    private void applyLabel(Alarm a) {
        EditText editText = (EditText) findViewById(R.id.editText6);
        editText.setText(a.title);

        //Set edit text pointer at the end
        editText.setSelection(editText.getText().length());
    }

    private void applyAlarmMethod(Alarm a) {
        TextView alarmOff = (TextView) findViewById(R.id.textView21);
        // Any offMethod text other than default and shake is shown and kept as math.
        switch (a.offMethod) {
            case "default":
                alarmOff.setText("Default");
                alarmOffMethod = 0;
                break;
            case "shake":
                alarmOff.setText("Shake");
                alarmOffMethod = 1;
                break;
            default:
                alarmOff.setText("Solve math problems");
                alarmOffMethod = 2;
                break;
        }
    }

    /**
     * Sets repeatDays slots 0 to 6 from dayMon through daySun, slot 7 when all seven are "1", and
     * slot 8 when none is. Slots are only ever set to true here; repeatDays starts all false and
     * onCreate loads at most once.
     */
    private void applyDays(Alarm a) {
        boolean notrepeat, everyday;

        // everyday can become true only through Monday, and any unset later day clears it. For
        // example, Mon to Sat set with Sun unset ends with everyday false, notrepeat false and
        // only slots 0 to 5 true.
        everyday = false;
        notrepeat = true;
        if (a.dayMon.equals("1")) {
            notrepeat = false;
            everyday = true;
            repeatDays[0] = true;
        }
        if (a.dayTue.equals("1")) {
            notrepeat = false;
            repeatDays[1] = true;
        } else {
            everyday = false;
        }
        if (a.dayWed.equals("1")) {
            notrepeat = false;
            repeatDays[2] = true;
        } else {
            everyday = false;
        }
        if (a.dayThu.equals("1")) {
            notrepeat = false;
            repeatDays[3] = true;
        } else {
            everyday = false;
        }
        if (a.dayFri.equals("1")) {
            notrepeat = false;
            repeatDays[4] = true;
        } else {
            everyday = false;
        }
        if (a.daySat.equals("1")) {
            notrepeat = false;
            repeatDays[5] = true;
        } else {
            everyday = false;
        }
        if (a.daySun.equals("1")) {
            notrepeat = false;
            repeatDays[6] = true;
        } else {
            everyday = false;
        }
        if (everyday) {
            repeatDays[7] = true;
        }
        if (notrepeat) {
            repeatDays[8] = true;
        }

        TextView daysTextView = (TextView) findViewById(R.id.textView18);
        // The label text comes from Alarm.formatDays, not from the text building in
        // applyDaysSelection.
        daysTextView.setText(a.formatDays());
    }


    /**
     * Scans every row and compares column 0 with alarmId as text. It returns the first match,
     * built from columns 1 to 16 with the 16-argument constructor, or null when no row matches.
     * The cursor is closed on both paths.
     */
    private Alarm findAlarmInDb() {
        AlarmDatabase db = new AlarmDatabase(this);
        Cursor cursor = db.getAllAlarms();
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(0).equals("" + alarmId)) {
                    Alarm alarm = new Alarm(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16));

                    cursor.close();
                    return alarm;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return null;
    }

    /**
     * Reads every row with the 20-argument constructor, columns 0 to 19, and only logs each title
     * and status.
     */
    private void logAlarms(Boolean editing) {
        AlarmDatabase db = new AlarmDatabase(this);
        Cursor cursor = db.getAllAlarms();

        if (cursor.moveToFirst()) {
            do {
                Alarm a = new Alarm(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19));

                Log.d("this", "checking_is home " + a.title + " " + a.status);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /*
    Button OnTouch
     */
    private void setupButtonTouch(final Button button) {
        // Kept so the inner listeners can pass the activity to AlarmDatabase, since this inside
        // them refers to the listener.
        final AddAlarmActivity activity = this;
        // One touch listener serves every button passed in. ACTION_DOWN darkens the button, and
        // ACTION_UP restores its color and dispatches on the view id. Returning true consumes each
        // event, so the button's own click handling is not reached.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        button.setBackgroundColor(getResources().getColor(R.color.theme_color));
                        // Days dialog OK: applyDaysSelection builds the label, sets flags 7 and 8,
                        // and dismisses the dialog.
                        if (view.getId() == R.id.repeat_dialogue_ok) {
                            Log.d("this", "checking_is 1");
                            applyDaysSelection();

                        } else if (view.getId() == R.id.repeat_dialogue_cancel || view.getId() == R.id.method_cancel) {
                            Log.d("this", "checking_is 2");
                            // cancel(), unlike dismiss(), fires the OnCancelListener set by
                            // onDaysClick or onAlarmOffMethodClick, which puts the earlier days or
                            // off method back.
                            currentDialog.cancel();

                        } else if (view.getId() == R.id.method_ok) {
                            Log.d("this", "checking_is 3");
                            // Off-method OK: the choice is already in alarmOffMethod, so only the
                            // label changes and the dialog closes.
                            refreshAlarmOffText();


                        } else if (view.getId() == R.id.button) {
                            // Negative button: leaves the screen without saving.
                            finish();
                            Log.d("this", "checking_is 6");
                        }
                        else if (view.getId() == R.id.button4) {
                            Log.d("this", "checking_is 4");
                            Log.d("this", "delete has been pressed");
                            // The shared exit dialog is reworded for deletion. Its cancel button
                            // is relabeled, and its listeners are set again on every press,
                            // replacing the earlier ones.
                            final Dialog dialog = exitDialog;
                            TextView messageText = (TextView) dialog.findViewById(R.id.textView2);
                            messageText.setText("Are you sure to delete this alarm?");

                            final Button cancel = (Button) dialog.findViewById(R.id.exit_cancel);
                            cancel.setText("Cancel");
                            Button ok = (Button) dialog.findViewById(R.id.exit_ok);
                            TextView thank_you = (TextView) dialog.findViewById(R.id.thank_you);
                            thank_you.setVisibility(View.GONE);

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Removes the scheduled child alarms, then the row, then
                                    // refreshes the upcoming alarm. The refresh uses the
                                    // application context because it runs after finish().
                                    Alarm alarm = new Alarm();
                                    alarm.deleteChildAlarms(getApplicationContext(), alarmId);
                                    AlarmDatabase db = new AlarmDatabase(activity);
                                    db.deleteAlarm(alarmId);
                                    finish();
                                    new NextAlarmResolver().updateUpcomingAlarm(getApplicationContext());
                                }
                            });
                            dialog.show();
                            Log.d("this", "checking_is 6");
                        } else {
                            if (button.getId() == R.id.button) {
                                //negtiave button
                            } else {
                                Log.d("this", "checking_is 5");
                                Log.d("this", "what is this");
                                //positive button
                                AlarmDatabase db = new AlarmDatabase(activity);


                                // For an edited alarm whose stored status is "0", changeStatus
                                // runs before saving. saveAlarm then reads the status back and
                                // keeps it, so this step decides the saved status.
                                if (existingAlarm) {
                                    if (db.getAlarm("" + alarmId).status.equals("0")) {
                                        Log.d("this", "status!! " + db.getAlarm("" + alarmId).status);
                                        db.changeStatus(db.getAlarm("" + alarmId).alarmId, db.getAlarm("" + alarmId));
                                    }
                                }

                                saveAlarm();
                                // The event is sent for edits as well as for new alarms.
                                tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("AlarmAdded").build());
                                finish();
                            }
                            Log.d("this", "checking_is 6");
                        }
                        break;
                }
                return true;
            }
        });
    }

    /*
    Set the topic onclick listeners
     */
    private void setupTouchListeners() {
        // Each row, l1 to l5, highlights on ACTION_DOWN, clears on ACTION_UP and then opens its
        // setting. Returning true consumes the whole gesture, so the rows need no click listener.
        final LinearLayout timeTopic = (LinearLayout) findViewById(R.id.l1);
        timeTopic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timeTopic.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        timeTopic.setBackgroundColor(Color.TRANSPARENT);

                        onTimeClick(view);
                        break;
                }
                return true;
            }
        });


        final LinearLayout daysTopic = (LinearLayout) findViewById(R.id.l2);
        daysTopic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        daysTopic.setBackgroundColor(getResources().getColor(R.color.highlight));

                        break;
                    case MotionEvent.ACTION_UP:
                        daysTopic.setBackgroundColor(Color.TRANSPARENT);
                        onDaysClick(view);

                        break;
                }
                return true;
            }
        });


        final LinearLayout ringtoneTopic = (LinearLayout) findViewById(R.id.l3);
        ringtoneTopic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ringtoneTopic.setBackgroundColor(getResources().getColor(R.color.highlight));
                            break;
                        case MotionEvent.ACTION_UP:
                            ringtoneTopic.setBackgroundColor(Color.TRANSPARENT);

                            onRingtoneClick(view);
                            break;
                    }

                return true;
            }
        });

        final LinearLayout vibrateTopic = (LinearLayout) findViewById(R.id.l4);
        vibrateTopic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        vibrateTopic.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        vibrateTopic.setBackgroundColor(Color.TRANSPARENT);
                        onVibrateClick(view);
                        break;
                }
                return true;
            }
        });

        // The vibrate image highlights its row rather than itself, and it toggles the same flag as
        // the row.
        final ImageButton vibrateButton = (ImageButton) findViewById(R.id.imageButton2);
        vibrateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        vibrateTopic.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        vibrateTopic.setBackgroundColor(Color.TRANSPARENT);
                        onVibrateClick(view);
                        break;
                }
                return true;
            }
        });

        final LinearLayout alarmOffTopic = (LinearLayout) findViewById(R.id.l5);
        alarmOffTopic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        alarmOffTopic.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        alarmOffTopic.setBackgroundColor(Color.TRANSPARENT);
                        onAlarmOffMethodClick(view);
                        break;
                }
                return true;
            }
        });
    }

    /*
    Called when user presses time topic
     */
    public void onTimeClick(View view) {
        // The picker opens at the clock time in 12-hour mode, set by the final false argument.
        // Only an edited alarm is moved to its alarmTime below, so a new alarm reopens at the
        // clock time even after a time was picked.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        final TimePickerDialog mTimePicker;

        mTimePicker = new TimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                // The stored form is unpadded 24-hour text, so hour 7 and minute 5 give "7:5". The
                // label below gets padding and the AM or PM suffix.
                alarmTime = selectedHour + ":" + selectedMinute;
                final TextView set_time = (TextView) findViewById(R.id.textView17);

                String[] t = {selectedHour + "", selectedMinute + ""};

                    Log.d("this", "t for am pm " + t[0]);
                    int i = Integer.parseInt(t[0]);
                    int selectedHour_h;
                    boolean am;
                    // Hours 12 to 23 clear am and hours 0 to 11 set it, and the text line below
                    // turns a set flag into " AM". Examples: 0 shows "12:.. AM", 9 shows
                    // "09:.. AM", 12 shows "12:.. PM", 13 shows "01:.. PM". showAlarmTime reads
                    // Alarm.am the same way, so both paths agree.
                    if (i >= 12) {
                        if (i == 12) {
                            selectedHour_h = i;
                        } else {
                            selectedHour_h = i - 12;
                        }
                        am = false;
                    } else {
                        if (i == 0) {
                            selectedHour_h = 12;
                        } else {
                            selectedHour_h = i;
                        }
                        am = true;
                    }
                    Log.d("this", "helll yea0: " + selectedHour_h);
                    t[0] = selectedHour_h + "";

                    if (t[0].length() == 1) {
                        Log.d("this", "helll yea1: " + selectedHour_h);
                        t[0] = "0" + selectedHour_h;
                    } else {
                        Log.d("this", "helll yea2: " + selectedHour_h);
                        t[0] = selectedHour_h + "";
                    }

                    // Minutes are padded the same way as hours, so minute 5 becomes "05" and
                    // minute 30 stays "30".
                    if (t[1].length() == 1) {
                        Log.d("this", "helll yea3: " + selectedHour_h);
                        t[1] = "0" + selectedMinute;
                    } else {
                        Log.d("this", "helll yea4: " + selectedHour_h);
                        t[1] = selectedMinute + "";
                    }


                    set_time.setText(am ? t[0] + ":" + t[1] + " AM" : t[0] + ":" + t[1] + " PM");
            }
        }, hour, minute, false);

        // Expects the colon form "H:M" that the database row or a picker choice put into
        // alarmTime; hour and minute are parsed as 24-hour values.
        if(existingAlarm) {
            String[] time = alarmTime.split(":");
            mTimePicker.updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
        }

        mTimePicker.show();
    }


    /*
    When clicked on days topic
     */
    public void onDaysClick(View view) {
        // Builds a new days dialog on each open and draws the ticks from repeatDays. Slots 0 to 6
        // are the days, slot 7 marks every day and slot 8 marks none.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_days);

        currentDialog = dialog;
        // toggleDay changes repeatDays at once, so a cancelled dialog puts the days back.
        final boolean[] daysBefore = repeatDays.clone();
        // Only cancel() triggers this restore. OK ends with dismiss() in applyDaysSelection, which
        // keeps the changes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                repeatDays = daysBefore;
            }
        });


        final Button cancelButton = (Button) dialog.findViewById(R.id.repeat_dialogue_cancel);
        setupButtonTouch(cancelButton);
        final Button okButton = (Button) dialog.findViewById(R.id.repeat_dialogue_ok);
        setupButtonTouch(okButton);


        ImageButton dialog_button;

        // The every-day flag ticks all seven images and checks cb_all_days_selection. The none
        // flag unticks all seven. The loop after both branches ticks each set day either way.
        if (repeatDays[7]) { //every day
            CheckBox cbAllDays = (CheckBox)currentDialog.findViewById(R.id.cb_all_days_selection);
            cbAllDays.setChecked(true);


            for (int count = 1; count <= 7; count++) {
                // Views are found by resource name: day count 1 maps to "repeat_dialogue_1", which
                // stands for repeatDays[0].
                int resID = getResources().getIdentifier("repeat_dialogue_" + count, "id", getPackageName());
                dialog_button = (ImageButton) dialog.findViewById(resID);
                dialog_button.setImageResource(R.drawable.home_icon_listview_checkbox_with_tick);
                // The tags record the drawn state as text; the tick logic in this file reads
                // repeatDays, not the tags.
                dialog_button.setTag("true");
            }

        } else if (repeatDays[8]) { //none flag
            for (int count = 1; count <= 7; count++) {
                int resID = getResources().getIdentifier("repeat_dialogue_" + count, "id", getPackageName());
                dialog_button = (ImageButton) dialog.findViewById(resID);
                dialog_button.setImageResource(R.drawable.home_icon_listview_checkbox_without_tick);
                dialog_button.setTag("false");
            }
        }

        for (int count = 1; count <= 7; count++) {
            if (repeatDays[count - 1]) {
                int resID = getResources().getIdentifier("repeat_dialogue_" + count, "id", getPackageName());
                dialog_button = (ImageButton) dialog.findViewById(resID);
                dialog_button.setImageResource(R.drawable.home_icon_listview_checkbox_with_tick);
                dialog_button.setTag("true");
            }
        }

        setupDayButtons(dialog);
        dialog.show();


    }

    /**
     * Reads repeatDays after the dialog's toggles, sets flags 7 and 8, writes the main days label
     * and closes the dialog. A checked all-days box wins over the toggles and sets all seven days.
     */
    public void applyDaysSelection() {

        boolean everyday, noday;
        String which_days="";
        everyday = false;
        noday = true;

        // everyday can become true only through day 0, and each clear day after it resets it.
        // noday stays true only when all seven days are clear.
        if (repeatDays[0]) {
            which_days += getResources().getString(R.string.shortname_day1) + ", ";
            everyday = true;
            noday = false;
        }
        if (repeatDays[1]) {
            which_days += getResources().getString(R.string.shortname_day2) + ", ";
            noday = false;
        } else {
            everyday = false;
        }
        if (repeatDays[2]) {
            which_days += getResources().getString(R.string.shortname_day3) + ", ";
            noday = false;
        } else {
            everyday = false;
        }
        if (repeatDays[3]) {
            which_days += getResources().getString(R.string.shortname_day4) + ", ";
            noday = false;
        } else {
            everyday = false;
        }
        if (repeatDays[4]) {
            which_days += getResources().getString(R.string.shortname_day5) + ", ";
            noday = false;
        } else {
            everyday = false;
        }
        if (repeatDays[5]) {
            which_days += getResources().getString(R.string.shortname_day6) + ", ";
            noday = false;
        } else {
            everyday = false;
        }
        if (repeatDays[6]) {
            which_days += getResources().getString(R.string.shortname_day7) + ", ";
            noday = false;
        } else {
            everyday = false;
        }

        //All days
        CheckBox cbAllDays = (CheckBox)currentDialog.findViewById(R.id.cb_all_days_selection);

        // A checked all-days box forces every day slot to true, so the saved days match the
        // Everyday label.
        if(cbAllDays.isChecked()) {
            for (int count=1; count <=7; count++)
                repeatDays[count-1] = true;
            everyday = true;
        }

        TextView daysTextView = (TextView) findViewById(R.id.textView18);

        // One of flags 7 and 8 is set for the two summary labels, and both are cleared for a
        // partial list.
        if (everyday || noday) {
            if (everyday) {
                daysTextView.setText(getResources().getString(R.string.everyday));
                repeatDays[7] = true;
                repeatDays[8] = false;
            } else {
                daysTextView.setText(getResources().getString(R.string.never));
                repeatDays[8] = true;
                repeatDays[7] = false;
            }

        } else {
            // Drops the trailing ", " by copying all but the last two characters. With days 1 and
            // 3, day1 + ", " + day3 + ", " becomes day1 + ", " + day3. This branch runs only with
            // at least one day set, so the text always has those two characters.
            char[] t = which_days.toCharArray();
            which_days = "";
            for (int count = 0; count < t.length - 2; count++) {
                which_days += t[count];
            }
            daysTextView.setText(which_days);

            repeatDays[8] = false;
            repeatDays[7] = false;
        }

        // dismiss(), not cancel(), so the restore listener from onDaysClick does not run.
        currentDialog.dismiss();
    }


    /**
     * Flips day number 1 to 7, stored at repeatDays[number - 1], and redraws its tick. It then
     * checks the all-days box only when all seven are set. Flags 7 and 8 are left for
     * applyDaysSelection.
     */
    private void toggleDay(Dialog dialog, int number) {
        int resID = getResources().getIdentifier("repeat_dialogue_" + number, "id", getPackageName());
        ImageButton dialog_button = (ImageButton) dialog.findViewById(resID);

        if (!repeatDays[number - 1]) {
            dialog_button.setImageResource(R.drawable.home_icon_listview_checkbox_with_tick);
            repeatDays[number - 1] = true;
        } else {
            dialog_button.setImageResource(R.drawable.home_icon_listview_checkbox_without_tick);
            repeatDays[number - 1] = false;
        }

        boolean isAllDaysSelected = true;
        //check for all days selection
        for (int i = 0; i < 7; i++) {
            Log.d("this", "which_days! " + i + " " + repeatDays[i]);
            // Any clear day makes the result false, and the ternary keeps it false for the rest of
            // the loop.
            isAllDaysSelected = repeatDays[i]?isAllDaysSelected:false;
        }

        CheckBox allDays = (CheckBox)currentDialog.findViewById(R.id.cb_all_days_selection);
        allDays.setChecked(isAllDaysSelected);
    }


    /**
     * Wires both the row "day_n" and its image "repeat_dialogue_n" to toggleDay(n) for n from 1 to
     * 7. finalCount gives each pair of listeners its own n.
     */
    private void setupDayButtons(Dialog dialog) {

        for (int count = 1; count <= 7; count++) {
            LinearLayout daysTopic = (LinearLayout) dialog.findViewById(getResources().getIdentifier("day_" + count, "id", getPackageName()));
            final int finalCount = count;
            daysTopic.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            daysTopic.setBackgroundColor(getResources().getColor(R.color.highlight));

                            break;
                        case MotionEvent.ACTION_UP:
                            daysTopic.setBackgroundColor(Color.TRANSPARENT);
                            toggleDay(dialog, finalCount);

                            break;
                    }
                    return true;
                }
            });

            ImageButton imageButton = (ImageButton) dialog.findViewById(getResources().getIdentifier("repeat_dialogue_" + count, "id", getPackageName()));
            imageButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The image highlights itself and its row together, and clears both on
                            // release.
                            imageButton.setBackgroundColor(getResources().getColor(R.color.highlight));
                            daysTopic.setBackgroundColor(getResources().getColor(R.color.highlight));
                            break;
                        case MotionEvent.ACTION_UP:
                            imageButton.setBackgroundColor(Color.TRANSPARENT);
                            daysTopic.setBackgroundColor(Color.TRANSPARENT);
                            toggleDay(dialog, finalCount);

                            break;
                    }
                    return true;
                }
            });
        }
    }

    /*
    When clicked on vibrate topic
     */
    public void onVibrateClick(View view) {
        // Flips vibrate and draws the matching checkbox. The row, the vibrate image and
        // applyVibrate all share it.
        ImageButton mVibrateButton = (ImageButton) findViewById(R.id.imageButton2);
        if (!vibrate) {
            vibrate = true;
            mVibrateButton.setImageResource(R.drawable.home_icon_listview_checkbox_with_tick);
        } else {
            vibrate = false;
            mVibrateButton.setImageResource(R.drawable.home_icon_listview_checkbox_without_tick);
        }
    }

    /*
    When clicked on ringtone topic: open its options
     */
    public void onRingtoneClick(View view) {
        // Opens the sound options dialog with the row for the current ringtoneType highlighted.
        // Every branch hides all five arrow images, and the current row's arrow also gets the
        // arrow drawable. A ringtoneType outside 0 to 4 highlights no row.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ringtones);

        final LinearLayout Ringtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_ringtone);
        final LinearLayout Music = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_music);
        final LinearLayout Silent = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_silent);
        final LinearLayout loudRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_loudRingtone);
        final LinearLayout melodyRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_melodyRingtone);

        // Each branch highlights one row and clears the backgrounds of the other four.
        if (ringtoneType == 0) {
            final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
            b_ringtone.setVisibility(View.INVISIBLE);
            b_ringtone.setImageResource(R.drawable.dialog_arrow_right_circle);
            Ringtones.setBackgroundColor(getResources().getColor(R.color.highlight));

            final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
            b_music.setVisibility(View.INVISIBLE);
            Music.setBackgroundColor(Color.TRANSPARENT);

            final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
            b_silent.setVisibility(View.INVISIBLE);
            Silent.setBackgroundColor(Color.TRANSPARENT);

            final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
            b_loudRingtone.setVisibility(View.INVISIBLE);
            loudRingtones.setBackgroundColor(Color.TRANSPARENT);

            final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
            b_melody_ringtone.setVisibility(View.INVISIBLE);
            melodyRingtones.setBackgroundColor(Color.TRANSPARENT);
        } else if (ringtoneType == 1) {
            Ringtones.setBackgroundColor(Color.TRANSPARENT);
            Music.setBackgroundColor(getResources().getColor(R.color.highlight));
            Silent.setBackgroundColor(Color.TRANSPARENT);
            loudRingtones.setBackgroundColor(Color.TRANSPARENT);
            melodyRingtones.setBackgroundColor(Color.TRANSPARENT);

            final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
            b_music.setVisibility(View.INVISIBLE);
            b_music.setImageResource(R.drawable.dialog_arrow_right_circle);

            final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
            b_ringtone.setVisibility(View.INVISIBLE);

            final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
            b_silent.setVisibility(View.INVISIBLE);

            final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
            b_loudRingtone.setVisibility(View.INVISIBLE);

            final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
            b_melody_ringtone.setVisibility(View.INVISIBLE);
        } else if (ringtoneType == 2) {
            Ringtones.setBackgroundColor(Color.TRANSPARENT);
            Music.setBackgroundColor(Color.TRANSPARENT);
            Silent.setBackgroundColor(getResources().getColor(R.color.highlight));
            loudRingtones.setBackgroundColor(Color.TRANSPARENT);
            melodyRingtones.setBackgroundColor(Color.TRANSPARENT);

            final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
            b_silent.setVisibility(View.INVISIBLE);
            b_silent.setImageResource(R.drawable.dialog_arrow_right_circle);

            final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
            b_ringtone.setVisibility(View.INVISIBLE);

            final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
            b_music.setVisibility(View.INVISIBLE);

            final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
            b_loudRingtone.setVisibility(View.INVISIBLE);

            final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
            b_melody_ringtone.setVisibility(View.INVISIBLE);
        } else if (ringtoneType == 3) { //Loud Mode
            Ringtones.setBackgroundColor(Color.TRANSPARENT);
            Music.setBackgroundColor(Color.TRANSPARENT);
            Silent.setBackgroundColor(Color.TRANSPARENT);
            melodyRingtones.setBackgroundColor(Color.TRANSPARENT);
            loudRingtones.setBackgroundColor(getResources().getColor(R.color.highlight));

            final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
            b_silent.setVisibility(View.INVISIBLE);
            final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
            b_ringtone.setVisibility(View.INVISIBLE);
            final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
            b_music.setVisibility(View.INVISIBLE);
            final ImageButton b_melody = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
            b_melody.setVisibility(View.INVISIBLE);
            final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
            b_loudRingtone.setVisibility(View.INVISIBLE);
            b_loudRingtone.setImageResource(R.drawable.dialog_arrow_right_circle);
        } else if (ringtoneType == 4) { //Melody Mode
            Ringtones.setBackgroundColor(Color.TRANSPARENT);
            Music.setBackgroundColor(Color.TRANSPARENT);
            Silent.setBackgroundColor(Color.TRANSPARENT);
            loudRingtones.setBackgroundColor(Color.TRANSPARENT);
            melodyRingtones.setBackgroundColor(getResources().getColor(R.color.highlight));

            final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
            b_silent.setVisibility(View.INVISIBLE);
            final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
            b_ringtone.setVisibility(View.INVISIBLE);
            final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
            b_music.setVisibility(View.INVISIBLE);
            final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
            b_loudRingtone.setVisibility(View.INVISIBLE);
            final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
            b_melody_ringtone.setVisibility(View.INVISIBLE);
            b_melody_ringtone.setImageResource(R.drawable.dialog_arrow_right_circle);
        }

        // The listeners receive this dialog directly, because it is not stored in currentDialog
        // until a picker is launched from it.
        setupRingtoneDialogListeners(dialog);
        dialog.show();
    }

    /**
     * Starts the system alarm-sound picker with request code 1. It preselects ringtoneUri, hides
     * the silent entry and shows the default entry; the result comes back in onActivityResult.
     */
    private void launchRingtonePicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, this.ringtoneUri);

        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles code 1 for a system ringtone and code 2 for music. Any result other than
        // RESULT_OK, a back press included, only dismisses currentDialog and leaves the settings
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case 1:
                    // The picked URI becomes the sound and its title becomes the label.
                    // selectDefaultRingtone then marks the ringtone row in the stored dialog and
                    // sets type 0 before the dialog closes.
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    ringtoneUri = uri;
                    //Update main view
                    Log.d("this", "defaultis " +ringtoneUri);
                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                    ringtoneTitle = ringtone.getTitle(this);
                    TextView textView = (TextView)findViewById(R.id.textView19);
                    textView.setText(ringtoneTitle);
                    selectDefaultRingtone();
                    currentDialog.dismiss();
                    break;
                case 2:
                    //Music
                    Uri musicUri = data.getData();
                    Log.d("this", "URI!!!!! " + musicUri.toString());
                    ringtoneUri = musicUri;
                    //Update main view
                    TextView textViewMusic = (TextView)findViewById(R.id.textView19);
                    // The label shows the raw content URI text, not a track name.
                    textViewMusic.setText(musicUri+"");

                    // selectMusic marks the music row and sets type 1 on the dialog stored by
                    // openMusicPicker.
                    selectMusic();
                    currentDialog.dismiss();
                    break;
            }
        } else {
            currentDialog.dismiss();
        }
    }

    /**
     * Opens a ringtone picker intent
     */
    private void openRingtonePicker(Dialog dialog) {
        // The dialog is stored because onActivityResult receives no reference to it, yet must
        // highlight and close it.
        currentDialog = dialog;
        launchRingtonePicker();
    }

    /**
     * Works on currentDialog as set by openRingtonePicker. It highlights the ringtone row and sets
     * ringtoneType 0; the caller has already set the URI.
     */
    private void selectDefaultRingtone() {
        Dialog dialog = currentDialog;
        final LinearLayout Ringtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_ringtone);
        final LinearLayout Music = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_music);
        final LinearLayout Silent = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_silent);
        final LinearLayout loudRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_loudRingtone);
        final LinearLayout melodyRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_melodyRingtone);

        final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
        final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
        final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
        final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
        final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
        // Change the background

        Ringtones.setBackgroundColor(getResources().getColor(R.color.highlight));
        Music.setBackgroundColor(Color.TRANSPARENT);
        Silent.setBackgroundColor(Color.TRANSPARENT);
        loudRingtones.setBackgroundColor(Color.TRANSPARENT);
        melodyRingtones.setBackgroundColor(Color.TRANSPARENT);
        b_ringtone.setVisibility(View.INVISIBLE);
        b_ringtone.setImageResource(R.drawable.dialog_arrow_right_circle);
        ringtoneType = 0;

        b_music.setVisibility(View.INVISIBLE);
        b_silent.setVisibility(View.INVISIBLE);
        b_loudRingtone.setVisibility(View.INVISIBLE);
        b_melody_ringtone.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the dialog for onActivityResult and opens the external audio list with request code
     * 2. It is reached only when the storage permission is granted.
     */
    private void openMusicPicker(Dialog dialog) {
        currentDialog = dialog;

        Intent musicPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(musicPickerIntent, 2);
    }

    /**
     * Same steps as selectDefaultRingtone, applied to the music row, and sets type 1.
     */
    private void selectMusic() {
        Dialog dialog = currentDialog;
        final LinearLayout Music = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_music);
        final LinearLayout Ringtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_ringtone);
        final LinearLayout Silent = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_silent);
        final LinearLayout loudRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_loudRingtone);
        final LinearLayout melodyRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_melodyRingtone);

        final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
        final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
        final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
        final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
        final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
        // Change the background

        Music.setBackgroundColor(getResources().getColor(R.color.highlight));
        Ringtones.setBackgroundColor(Color.TRANSPARENT);
        Silent.setBackgroundColor(Color.TRANSPARENT);
        loudRingtones.setBackgroundColor(Color.TRANSPARENT);
        melodyRingtones.setBackgroundColor(Color.TRANSPARENT);

        b_music.setVisibility(View.INVISIBLE);
        b_music.setImageResource(R.drawable.dialog_arrow_right_circle);
        ringtoneType = 1;
        b_ringtone.setVisibility(View.INVISIBLE);
        b_silent.setVisibility(View.INVISIBLE);
        b_loudRingtone.setVisibility(View.INVISIBLE);
        b_melody_ringtone.setVisibility(View.INVISIBLE);
    }

    private void selectSilent(Dialog dialog) {
        // Highlights the silent row, sets type 2 and closes the options dialog; saveAlarm then
        // stores empty ringtone text unless ringtoneUri is null.
        final LinearLayout Silent = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_silent);
        final LinearLayout Ringtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_ringtone);
        final LinearLayout Music = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_music);
        final LinearLayout loudRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_loudRingtone);
        final LinearLayout melodyRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_melodyRingtone);

        final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
        final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
        final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
        final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
        final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
        // Change the background

        Silent.setBackgroundColor(getResources().getColor(R.color.highlight));
        Ringtones.setBackgroundColor(Color.TRANSPARENT);
        Music.setBackgroundColor(Color.TRANSPARENT);
        loudRingtones.setBackgroundColor(Color.TRANSPARENT);
        melodyRingtones.setBackgroundColor(Color.TRANSPARENT);

        b_silent.setVisibility(View.INVISIBLE);
        b_silent.setImageResource(R.drawable.dialog_arrow_right_circle);
        ringtoneType = 2;
        b_ringtone.setVisibility(View.INVISIBLE);
        b_music.setVisibility(View.INVISIBLE);
        b_loudRingtone.setVisibility(View.INVISIBLE);
        b_melody_ringtone.setVisibility(View.INVISIBLE);

        TextView textView = (TextView)findViewById(R.id.textView19);
        textView.setText("Silent");
        dialog.dismiss();
    }

    /**
     * Load ringtone_loud files
     */

    private void openLoudRingtones(Dialog dialog) {
        // Opens the list for the loud folder, then closes the options dialog. loudConfirmed is
        // reset first; the list's OK button is what sets it, together with ringtoneType 3 and the
        // main label.
        loudConfirmed = false;
        loudMode = true;
        showLoudRingtoneDialog();
        dialog.dismiss();

        //Update main selection
        if (loudConfirmed) {
            final LinearLayout loudRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_loudRingtone);

            final LinearLayout Ringtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_ringtone);
            final LinearLayout Music = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_music);
            final LinearLayout Silent = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_silent);
            final LinearLayout melodyRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_melodyRingtone);

            final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
            final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
            final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
            final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
            final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
            // Change the background

            loudRingtones.setBackgroundColor(getResources().getColor(R.color.highlight));
            Ringtones.setBackgroundColor(Color.TRANSPARENT);
            Music.setBackgroundColor(Color.TRANSPARENT);
            Silent.setBackgroundColor(Color.TRANSPARENT);
            melodyRingtones.setBackgroundColor(Color.TRANSPARENT);

            b_loudRingtone.setVisibility(View.INVISIBLE);
            b_loudRingtone.setImageResource(R.drawable.dialog_arrow_right_circle);
            b_ringtone.setVisibility(View.INVISIBLE);
            b_music.setVisibility(View.INVISIBLE);
            b_silent.setVisibility(View.INVISIBLE);
            b_melody_ringtone.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Same flow for the melody folder: loudMode false makes the list, the preview and OK use
     * melody files and type 4.
     */
    private void openMelodyRingtones(Dialog dialog) {
        loudConfirmed = false;
        loudMode = false;
        showLoudRingtoneDialog();
        dialog.dismiss();

        //Update main selection
        if (loudConfirmed) {
            final LinearLayout loudRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_loudRingtone);

            final LinearLayout Ringtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_ringtone);
            final LinearLayout Music = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_music);
            final LinearLayout Silent = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_silent);
            final LinearLayout melodyRingtones = (LinearLayout) dialog.findViewById(R.id.ringtone_dialog_melodyRingtone);

            final ImageButton b_loudRingtone = (ImageButton) dialog.findViewById(R.id.b_loud_ringtone);
            final ImageButton b_ringtone = (ImageButton) dialog.findViewById(R.id.b_ringtone);
            final ImageButton b_music = (ImageButton) dialog.findViewById(R.id.b_music);
            final ImageButton b_silent = (ImageButton) dialog.findViewById(R.id.b_silent);
            final ImageButton b_melody_ringtone = (ImageButton) dialog.findViewById(R.id.b_melody_ringtone);
            // Change the background

            melodyRingtones.setBackgroundColor(getResources().getColor(R.color.highlight));
            Ringtones.setBackgroundColor(Color.TRANSPARENT);
            Music.setBackgroundColor(Color.TRANSPARENT);
            Silent.setBackgroundColor(Color.TRANSPARENT);
            loudRingtones.setBackgroundColor(Color.TRANSPARENT);

            b_melody_ringtone.setVisibility(View.INVISIBLE);
            b_melody_ringtone.setImageResource(R.drawable.dialog_arrow_right_circle);
            b_ringtone.setVisibility(View.INVISIBLE);
            b_music.setVisibility(View.INVISIBLE);
            b_silent.setVisibility(View.INVISIBLE);
            b_loudRingtone.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lists the asset folder for the current mode and stores its size in ringtoneCount. If listing
     * throws, ringtoneCount keeps its previous value.
     */
    public void loadRingtoneFiles() {
        try {
            String[] files = {};
            if (loudMode) {
                files = getAssets().list("loud");
            }
            else
                files = getAssets().list("melody");
            ringtoneCount = files.length;
            for(int count=0; count < files.length; count++){
                Log.d("", "files_are: " + files[count]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void populateRingtoneList(Dialog loudDialog) {
        //load files
        loadRingtoneFiles();

        // An empty folder shows a Toast and adds no rows, but the dialog still opens with only its
        // buttons.
        if(ringtoneCount <= 0) {
            Toast.makeText(this, "No files found", Toast.LENGTH_LONG).show();
        } else {
            LinearLayout parent = (LinearLayout)loudDialog.findViewById(R.id.dynamic);

            for(int count = 0; count < ringtoneCount; count++) {
                LinearLayout row = new LinearLayout(this);
                // Rows get plain ids 1 to n, matching the selectedRingtone numbers and the asset
                // file names that playPreview builds.
                row.setId(count + 1);
                row.setPadding(20, 24, 20, 20);

                TextView textView = new TextView(this);
                textView.setText("Ringtone "+(count+1));
                // The last row gets extra bottom padding.
                if(count == ringtoneCount - 1)
                    textView.setPadding(10, 5, 0, 15);
                else
                    textView.setPadding(10, 5, 0, 5);

                row.addView(textView);
                textView.setTextColor(getResources().getColor(R.color.titleColor_textview));

                LinearLayout horizontal_line = new LinearLayout(this);
                horizontal_line.setBackgroundColor(getResources().getColor(R.color.settingAlarm_seperators));
                horizontal_line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));

                parent.addView(row);
                parent.addView(horizontal_line);


            }

        }
    }

    /**
     * Builds the list dialog for the current mode and marks the selected row. Row taps start a
     * preview, and the dialog becomes currentDialog before its buttons are wired.
     */
    private void showLoudRingtoneDialog() {
        final Dialog loudDialog = new Dialog(this);
        // The window background is made transparent so only the layout's own background shows.
        loudDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loudDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loudDialog.setContentView(R.layout.dialog_loud_ringtones);

        TextView titleTextview = (TextView)loudDialog.findViewById(R.id.textView16);
        if(loudMode)
            titleTextview.setText(getString(R.string.dialog_LoudRingtoneDialog_title));
        else
            titleTextview.setText(getString(R.string.dialog_melodyRingtoneDialog_title));


        //Add dynamically loud ringtones listview
        populateRingtoneList(loudDialog);

        // A list closed without OK keeps the number confirmed before it opened.
        final int confirmedRingtone = selectedRingtone;
        loudDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                selectedRingtone = confirmedRingtone;
            }
        });

        /*
        Reset the selection when there is no saved one or it belongs to the other list
         */

        if((lastRingtoneType.equals("")) || (lastRingtoneType.equals("loud") && !loudMode) || (lastRingtoneType.equals("melody") && loudMode)) {
            // A stored loud alarm with number 4 opens the loud list at 4 but the melody list at 1.
            // A new alarm always opens at 1, because lastRingtoneType stays empty. The cancel
            // listener above captured the value before this reset, so cancelling restores it.
            selectedRingtone = 1;
        }

        // Highlights the row whose number equals selectedRingtone, found through the resource id
        // named after that number.
        for (int count=0; count < ringtoneCount; count++) {
            if (selectedRingtone == count+1) {
                int resID = getResources().getIdentifier((count+1)+"", "id", getPackageName());
                LinearLayout layout = (LinearLayout) loudDialog.findViewById(resID);
                layout.setBackgroundColor(getResources().getColor(R.color.highlight));
            }
        }


        // Every row gets a click listener; taps go to selectLoudRingtone, which selects the row
        // and plays its file.
        for(int count=0; count < ringtoneCount; count++) {
            int resID = getResources().getIdentifier((count+1)+"", "id", getPackageName());
            LinearLayout layout = (LinearLayout) loudDialog.findViewById(resID);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectLoudRingtone(loudDialog, view);
                }
            });
        }

        // Set before the buttons are wired, because both button handlers close currentDialog.
        currentDialog = loudDialog;
        setupLoudDialogButtons(loudDialog);
        loudDialog.show();
    }

    /**
     * Both buttons stop any running preview. Cancel uses cancel(), so the restore listener runs;
     * OK uses dismiss() and commits the choice.
     */
    private void setupLoudDialogButtons(final Dialog loudDialog) {
        final Button cancelButton = (Button)loudDialog.findViewById(R.id.loud_ringtone_cancel);
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        cancelButton.setBackgroundColor(getResources().getColor(R.color.theme_color));
                        if (mediaPlayer != null)
                            mediaPlayer.stop();
                        // Stops the preview. ringtoneType, selectedRingtone and the main label
                        // keep their earlier values.
                        currentDialog.cancel();
                        break;
                }
                return true;
            }
        });

        final Button okButton = (Button)loudDialog.findViewById(R.id.loud_ringtone_ok);
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        okButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        break;
                    case MotionEvent.ACTION_UP:
                        // OK commits type 3 or 4 by mode, a label of the "ringtone" string plus
                        // the number, and the number as ringtoneUri, so selection 2 gives Uri "2".
                        loudConfirmed = true;
                        okButton.setBackgroundColor(getResources().getColor(R.color.theme_color));

                        //Update TextView of main, call this on ok
                        if (loudMode)
                            ringtoneType = 3;
                        else
                            ringtoneType = 4;


                        TextView textView = (TextView)findViewById(R.id.textView19);
                        textView.setText(getString(R.string.ringtone) + selectedRingtone);
                        ringtoneUri = Uri.parse(selectedRingtone+"");
                        if (mediaPlayer != null)
                            mediaPlayer.stop();
                        currentDialog.dismiss();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Clears every row except selectedRingtone, so it has to run after selectedRingtone is
     * updated.
     */
    private void clearRingtoneHighlight(Dialog loudDialog) {
        for(int count=1; count <= ringtoneCount; count++) {
            if (count != selectedRingtone) {
                int resID = getResources().getIdentifier(count + "", "id", getPackageName());
                LinearLayout layout = (LinearLayout) loudDialog.findViewById(resID);
                layout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Finds the tapped row's number by comparing ids for 1 to ringtoneCount, then selects and
     * highlights it, clears the other rows and starts the preview.
     */
    private void selectLoudRingtone(Dialog loudDialog, View view) {
        for(int i = 1; i <= ringtoneCount; i++) {
            int id = getResources().getIdentifier(""+(i), "id", getPackageName());
            if(view.getId() == id) {
                selectedRingtone = i;
                view.setBackgroundColor(getResources().getColor(R.color.highlight));
                clearRingtoneHighlight(loudDialog);
                playPreview();
            }
        }
    }

    /**
     * Opens "loud/<n>.ogg" or "melody/<n>.mp3" for selectedRingtone n, so 3 in loud mode gives
     * "loud/3.ogg". The previous player is paused and released before a new one starts. A missing file only
     * logs, and nothing plays.
     */
    private void playPreview() {
        try {
            AssetFileDescriptor afd;
            if (loudMode)
                afd = getAssets().openFd("loud/"+selectedRingtone+".ogg");
            else
                afd = getAssets().openFd("melody/"+selectedRingtone+".mp3");
            if (mediaPlayer!= null) {
                mediaPlayer.pause();
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            // Plays only the part of the asset described by the start offset and length; the
            // descriptor is closed before prepare, and prepare is the synchronous form.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            Log.d("this", e.getMessage());
        }
    }


    //Ringtone dialog listeners
    private void setupRingtoneDialogListeners(final Dialog dialog) {
        // Each of the five rows shares one action with its image. The ringtone row opens the
        // system picker, music checks the storage permission first, silent applies at once, and
        // loud and melody open the asset lists.
        final LinearLayout ringtoneLayout = (LinearLayout)dialog.findViewById(R.id.ringtone_dialog_ringtone);
        ringtoneLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ringtoneLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        ringtoneLayout.setBackgroundColor(Color.TRANSPARENT);
                        openRingtonePicker(dialog);
                        break;
                }
                return true;
            }
        });

        final ImageButton ringtoneButton = (ImageButton)dialog.findViewById(R.id.imageButton4);
        ringtoneButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ringtoneButton.setBackgroundColor(getResources().getColor(R.color.highlight));
                        ringtoneLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        ringtoneButton.setBackgroundColor(Color.TRANSPARENT);
                        ringtoneLayout.setBackgroundColor(Color.TRANSPARENT);
                        openRingtonePicker(dialog);
                        break;
                }
                return true;
            }
        });

        final LinearLayout musicLayout = (LinearLayout)dialog.findViewById(R.id.ringtone_dialog_music);
        musicLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        musicLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        musicLayout.setBackgroundColor(Color.TRANSPARENT);
                        // Stored in musicDialog because the picker may open later, from
                        // onRequestPermissionsResult.
                        musicDialog = dialog;
                        checkStoragePermission();
                        break;
                }
                return true;
            }
        });

        final ImageButton musicButton = (ImageButton)dialog.findViewById(R.id.imageButton5);
        musicButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        musicButton.setBackgroundColor(getResources().getColor(R.color.highlight));
                        musicLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        musicButton.setBackgroundColor(Color.TRANSPARENT);
                        musicLayout.setBackgroundColor(Color.TRANSPARENT);
                        musicDialog = dialog;
                        checkStoragePermission();
                        break;
                }
                return true;
            }
        });

        final LinearLayout silentLayout = (LinearLayout)dialog.findViewById(R.id.ringtone_dialog_silent);
        silentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        silentLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        silentLayout.setBackgroundColor(Color.TRANSPARENT);
                        selectSilent(dialog);
                        break;
                }
                return true;
            }
        });

        final ImageButton silentButton = (ImageButton)dialog.findViewById(R.id.imageButton7);
        silentButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        silentButton.setBackgroundColor(getResources().getColor(R.color.highlight));
                        silentLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        silentButton.setBackgroundColor(Color.TRANSPARENT);
                        silentLayout.setBackgroundColor(Color.TRANSPARENT);
                        selectSilent(dialog);
                        break;
                }
                return true;
            }
        });

        final LinearLayout loudLayout = (LinearLayout)dialog.findViewById(R.id.ringtone_dialog_loudRingtone);
        loudLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        loudLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        loudLayout.setBackgroundColor(Color.TRANSPARENT);
                        openLoudRingtones(dialog);
                        break;
                }
                return true;
            }
        });

        final ImageButton loudButton = (ImageButton)dialog.findViewById(R.id.imageButton6);
        loudButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        loudButton.setBackgroundColor(getResources().getColor(R.color.highlight));
                        loudLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        loudButton.setBackgroundColor(Color.TRANSPARENT);
                        loudLayout.setBackgroundColor(Color.TRANSPARENT);
                        openLoudRingtones(dialog);
                        break;
                }
                return true;
            }
        });

        final LinearLayout melodyLayout = (LinearLayout)dialog.findViewById(R.id.ringtone_dialog_melodyRingtone);
        melodyLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        melodyLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        melodyLayout.setBackgroundColor(Color.TRANSPARENT);
                        openMelodyRingtones(dialog);
                        break;
                }
                return true;
            }
        });

        final ImageButton melodyButton = (ImageButton)dialog.findViewById(R.id.imgMelody);
        melodyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        melodyButton.setBackgroundColor(getResources().getColor(R.color.highlight));
                        melodyLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        melodyButton.setBackgroundColor(Color.TRANSPARENT);
                        melodyLayout.setBackgroundColor(Color.TRANSPARENT);
                        openMelodyRingtones(dialog);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Three outcomes. If the permission is granted, the music picker opens now. If a rationale
     * should be shown after an earlier denial, only a Toast appears and nothing is requested.
     * Otherwise the permission is requested with code 6, and the picker opens from
     * onRequestPermissionsResult on grant.
     */
    private void checkStoragePermission() {
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)){
                //The user has denied the permission before
                Log.d("this", "URI!!!!! permission 1");
                Toast.makeText(this, "Please grant the Read_Extenal_Storage permission to Alarmo", Toast.LENGTH_SHORT).show();
            }else{
                Log.d("this", "URI!!!!! permission 2");
                ActivityCompat.requestPermissions(this, new  String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
            }
        }
        else {
            Log.d("this", "URI!!!!! permission already granted");
            openMusicPicker(musicDialog);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 6 is handled, and an empty result array counts as denied.
        switch(requestCode){
            case 6:
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    openMusicPicker(musicDialog);
                }else{
                    Log.d("this", "URI!!!!! permission denied");
                }
                break;
        }
    }

    /*
    Alarm Off methods
     */
    public void onAlarmOffMethodClick(View view) {
        // Opens the off-method dialog with the current method's row highlighted and its arrow
        // shown. Tapping a method changes alarmOffMethod right away, OK only refreshes the label,
        // and Cancel restores the earlier value.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alarm_off_method);

        currentDialog = dialog;
        // The select methods change alarmOffMethod at once, so a cancelled dialog puts it back.
        final int methodBefore = alarmOffMethod;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                alarmOffMethod = methodBefore;
            }
        });
        ImageButton default_button = (ImageButton)dialog.findViewById(R.id.b_default);
        ImageButton shake_button = (ImageButton)dialog.findViewById(R.id.b_shake);
        ImageButton solve_problems_button = (ImageButton)dialog.findViewById(R.id.b_solve_problems);

        LinearLayout default_method = (LinearLayout)dialog.findViewById(R.id.method_default);
        LinearLayout shake_method = (LinearLayout)dialog.findViewById(R.id.method_shake);
        LinearLayout solve_method = (LinearLayout)dialog.findViewById(R.id.method_solve_problems);

        if(alarmOffMethod == 0) {
            default_button.setVisibility(View.VISIBLE);
            default_button.setImageResource(R.drawable.dialog_arrow_right_circle);
            default_method.setBackgroundColor(getResources().getColor(R.color.highlight));
            shake_method.setBackgroundColor(Color.TRANSPARENT);
            solve_method.setBackgroundColor(Color.TRANSPARENT);

            shake_button.setVisibility(View.INVISIBLE);
            solve_problems_button.setVisibility(View.INVISIBLE);
        } else if(alarmOffMethod == 1) {
            default_button.setVisibility(View.INVISIBLE);
            shake_button.setVisibility(View.VISIBLE);
            shake_button.setImageResource(R.drawable.dialog_arrow_right_circle);
            shake_method.setBackgroundColor(getResources().getColor(R.color.highlight));
            default_method.setBackgroundColor(Color.TRANSPARENT);
            solve_method.setBackgroundColor(Color.TRANSPARENT);

            solve_problems_button.setVisibility(View.INVISIBLE);
        } else if(alarmOffMethod == 2) {
            default_button.setVisibility(View.INVISIBLE);
            shake_button.setVisibility(View.INVISIBLE);
            solve_problems_button.setVisibility(View.VISIBLE);
            solve_problems_button.setImageResource(R.drawable.dialog_arrow_right_circle);
            default_method.setBackgroundColor(Color.TRANSPARENT);
            shake_method.setBackgroundColor(Color.TRANSPARENT);
            solve_method.setBackgroundColor(getResources().getColor(R.color.highlight));
        }

        setupAlarmOffListeners(dialog);

        // Cancel and OK go through setupButtonTouch, which sends method_cancel to
        // currentDialog.cancel() and method_ok to refreshAlarmOffText.
        Button cancelButton = (Button)dialog.findViewById(R.id.method_cancel);
        setupButtonTouch(cancelButton);

        Button okButton = (Button)dialog.findViewById(R.id.method_ok);
        setupButtonTouch(okButton);

        dialog.show();
    }

    /**
     * Uses the same label texts as applyAlarmMethod, and ends with dismiss() so the cancel
     * listener does not undo the choice.
     */
    private void refreshAlarmOffText() {
        TextView alarmOffText = (TextView)findViewById(R.id.textView21);
        if(alarmOffMethod == 0) {
            alarmOffText.setText("Default");
        }
        if(alarmOffMethod == 1) {
            alarmOffText.setText("Shake");
        }
        if(alarmOffMethod == 2) {
            alarmOffText.setText("Solve math problems");
        }

        currentDialog.dismiss();
    }

    /**
     * The row and the image of each method call the same select method, and each image highlights
     * its row as well.
     */
    private void setupAlarmOffListeners(final Dialog dialog) {
        final LinearLayout method_default = (LinearLayout)dialog.findViewById(R.id.method_default);
        method_default.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        method_default.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        method_default.setBackgroundColor(Color.TRANSPARENT);
                        selectDefaultMethod(dialog);
                        break;
                }
                return true;
            }
        });

        final ImageButton default_button = (ImageButton)dialog.findViewById(R.id.b_default);
        default_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        default_button.setBackgroundColor(getResources().getColor(R.color.highlight));
                        method_default.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        default_button.setBackgroundColor(Color.TRANSPARENT);
                        method_default.setBackgroundColor(Color.TRANSPARENT);
                        selectDefaultMethod(dialog);
                        break;
                }
                return true;
            }
        });

        final LinearLayout method_shake = (LinearLayout)dialog.findViewById(R.id.method_shake);
        method_shake.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        method_shake.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        method_shake.setBackgroundColor(Color.TRANSPARENT);
                        selectShakeMethod(dialog);
                        break;
                }
                return true;
            }
        });

        final ImageButton shake_button = (ImageButton)dialog.findViewById(R.id.b_shake);
        shake_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        shake_button.setBackgroundColor(getResources().getColor(R.color.highlight));
                        method_shake.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        shake_button.setBackgroundColor(Color.TRANSPARENT);
                        method_shake.setBackgroundColor(Color.TRANSPARENT);
                        selectShakeMethod(dialog);
                        break;
                }
                return true;
            }
        });

        //for Solve problems
        final LinearLayout method_solve = (LinearLayout)dialog.findViewById(R.id.method_solve_problems);
        method_solve.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        method_solve.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        method_solve.setBackgroundColor(Color.TRANSPARENT);
                        selectMathMethod(dialog);
                        break;
                }
                return true;
            }
        });

        final ImageButton solve_button = (ImageButton)dialog.findViewById(R.id.b_solve_problems);
        solve_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        solve_button.setBackgroundColor(getResources().getColor(R.color.highlight));
                        method_solve.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        solve_button.setBackgroundColor(Color.TRANSPARENT);
                        method_solve.setBackgroundColor(Color.TRANSPARENT);
                        selectMathMethod(dialog);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Sets alarmOffMethod on the tap and moves the highlight and the visible arrow to the default
     * row. Nothing is written to the database until saveAlarm.
     */
    private void selectDefaultMethod(Dialog dialog) {
        ImageButton b_default = (ImageButton)dialog.findViewById(R.id.b_default);
        ImageButton b_shake = (ImageButton)dialog.findViewById(R.id.b_shake);
        ImageButton b_solve = (ImageButton)dialog.findViewById(R.id.b_solve_problems);

        LinearLayout l_default = (LinearLayout)dialog.findViewById(R.id.method_default);
        LinearLayout l_shake = (LinearLayout)dialog.findViewById(R.id.method_shake);
        LinearLayout l_solve = (LinearLayout)dialog.findViewById(R.id.method_solve_problems);

        l_default.setBackgroundColor(getResources().getColor(R.color.highlight));
        l_shake.setBackgroundColor(Color.TRANSPARENT);
        l_solve.setBackgroundColor(Color.TRANSPARENT);
        b_default.setVisibility(View.VISIBLE);
        alarmOffMethod = 0;
        b_default.setImageResource(R.drawable.dialog_arrow_right_circle);
        b_shake.setVisibility(View.INVISIBLE);
        b_solve.setVisibility(View.INVISIBLE);
    }

    /**
     * Same steps for the shake row, setting alarmOffMethod to 1.
     */
    private void selectShakeMethod(Dialog dialog) {
        ImageButton b_shake = (ImageButton)dialog.findViewById(R.id.b_shake);
        ImageButton b_default = (ImageButton)dialog.findViewById(R.id.b_default);
        ImageButton b_solve = (ImageButton)dialog.findViewById(R.id.b_solve_problems);

        LinearLayout l_default = (LinearLayout)dialog.findViewById(R.id.method_default);
        LinearLayout l_shake = (LinearLayout)dialog.findViewById(R.id.method_shake);
        LinearLayout l_solve = (LinearLayout)dialog.findViewById(R.id.method_solve_problems);

        l_shake.setBackgroundColor(getResources().getColor(R.color.highlight));
        l_default.setBackgroundColor(Color.TRANSPARENT);
        l_solve.setBackgroundColor(Color.TRANSPARENT);
        b_shake.setVisibility(View.VISIBLE);
        alarmOffMethod = 1;
        b_shake.setImageResource(R.drawable.dialog_arrow_right_circle);
        b_default.setVisibility(View.INVISIBLE);
        b_solve.setVisibility(View.INVISIBLE);
    }

    /**
     * Same steps for the math row, setting alarmOffMethod to 2.
     */
    private void selectMathMethod(Dialog dialog) {
        ImageButton b_solve = (ImageButton)dialog.findViewById(R.id.b_solve_problems);
        ImageButton b_default = (ImageButton)dialog.findViewById(R.id.b_default);
        ImageButton b_shake = (ImageButton)dialog.findViewById(R.id.b_shake);

        LinearLayout l_default = (LinearLayout)dialog.findViewById(R.id.method_default);
        LinearLayout l_shake = (LinearLayout)dialog.findViewById(R.id.method_shake);
        LinearLayout l_solve = (LinearLayout)dialog.findViewById(R.id.method_solve_problems);

        l_default.setBackgroundColor(Color.TRANSPARENT);
        l_shake.setBackgroundColor(Color.TRANSPARENT);
        l_solve.setBackgroundColor(getResources().getColor(R.color.highlight));
        b_solve.setVisibility(View.VISIBLE);
        b_solve.setImageResource(R.drawable.dialog_arrow_right_circle);
        b_default.setVisibility(View.INVISIBLE);
        b_shake.setVisibility(View.INVISIBLE);
        alarmOffMethod = 2;
    }
    /**
     * Takes the clicked CheckBox. When checked it sets all seven days and ticks their images, and
     * when unchecked it clears them. It acts on currentDialog, which onDaysClick sets, and leaves
     * flags 7 and 8 to applyDaysSelection.
     */
    public void all_days_selection_checkbox(View v){
        if(((CheckBox) v).isChecked()) {
            for (int count = 1; count <= 7; count++) {
                repeatDays[count-1] = true;
                ImageButton imageButton;
                int resID = getResources().getIdentifier("repeat_dialogue_" + count, "id", getPackageName());
                imageButton = (ImageButton) currentDialog.findViewById(resID);
                imageButton.setImageResource(R.drawable.home_icon_listview_checkbox_with_tick);
            }
        }
        else {
            for (int count = 1; count <= 7; count++) {
                repeatDays[count-1] = false;
                ImageButton imageButton;
                int resID = getResources().getIdentifier("repeat_dialogue_" + count, "id", getPackageName());
                imageButton = (ImageButton) currentDialog.findViewById(resID);
                imageButton.setImageResource(R.drawable.home_icon_listview_checkbox_without_tick);
            }
        }
    }


}
