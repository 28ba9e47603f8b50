/*
 * Shows the ringing alarm over the lock screen and keeps it in front until the user turns it off
 * by shaking the phone, solving a sum, or pressing dismiss or snooze, as chosen by the alarm's off
 * method. onCreate builds the screen from the alarm id in the intent extras, and onResume starts
 * the vibration, the shake listener and the sound, keeping the players and the saved stream
 * volumes in fields. If the activity stops while alarmHandled is false, onStop posts notification
 * 3 and starts a fresh copy of itself. The copy gets the shake progress, the ringtone player and
 * the saved volumes as extras, so it carries on where this one left off. The shake, math and
 * dismiss paths call stopAlarm directly, and snooze reaches it through onStop after storing a
 * hidden one-off alarm a few minutes ahead.
 */
package pk.renredor.alarmo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Calendar;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.library.AdsHelper;
import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.AppController;
import pk.renredor.alarmo.library.SerializableMediaPlayer;
import pk.renredor.alarmo.library.ShakeDetector;
import pk.renredor.alarmo.library.WakeLockManager;
import pk.renredor.alarmo.library.alarm.Alarm;
import pk.renredor.alarmo.library.alarm.NextAlarmResolver;

public class AlarmPopUp extends Activity {

    /**
     * Plays the built-in asset sounds, used for every ringtone type other than ringtone, music and
     * silent; it is never put in the relaunch extras, and onStop releases it before relaunching.
     */
    MediaPlayer mediaPlayer;
    /**
     * Plays the ringtone and music types and is passed to the next instance in the ringtone_obj
     * extra; while it is non-null, playAlarmSound neither builds a new player nor starts one.
     */
    SerializableMediaPlayer ringtonePlayer;

    /**
     * -1 means "not saved". A stream volume is restored only after playAlarmSound has recorded it,
     * here or in the instance that relaunched this one.
     */
    int savedRingVolume = -1;
    int savedMediaVolume = -1;
    /**
     * Shakes counted so far; onShake raises it by one per shake until it reaches shakeTarget, and
     * it travels to a relaunched instance as the no_of_shakes_done string.
     */
    int shakeCount = 0;
    /**
     * Replaced in setupAlarm by the shake_count preference and used only for the remaining-shakes
     * display, shakeTotal minus shakeCount.
     */
    int shakeTotal = 30;
    /**
     * The threshold onShake checks, parsed from the same preference string as shakeTotal.
     */
    int shakeTarget;
    /**
     * Key for every database lookup in this activity, taken from the ringing_alarm_id extra and
     * handed on through relaunches and the notification.
     */
    String ringingAlarmId;
    /**
     * Decides what onStop does: false relaunches the alarm, true takes the stop path.
     */
    Boolean alarmHandled = false;
    /**
     * Set only by a snooze choice; it keeps stopAlarm from opening MainActivity.
     */
    boolean snoozed = false;

    /**
     * Set up only by setupShakeSensor, so these stay null for math and normal alarms; onStop
     * checks for null before unregistering.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeDetector shakeListener;
    /**
     * Analytics tracker from the application object, used for the per-method ring events and the
     * screen view.
     */
    private Tracker tracker;
    NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        tracker = ((AppController) getApplication()).getTracker();

        // Lets the popup appear over the lock screen, wake the display, keep it on and dismiss the
        // keyguard, so the alarm can be seen without unlocking.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Log.d("this", "start onCreate()");

        // Stops a touch outside the window from finishing the activity, which would otherwise take
        // the onStop relaunch path.
        setFinishOnTouchOutside(false);
        setupAlarm();

    }

    /**
     * Reads the extras, loads the alarm and inflates one of three layouts by off method, filling
     * the title with the alarm title or, when that is empty, the formatted time plus AM or PM.
     */
    private void setupAlarm() {
        Intent intent = getIntent();
        // Present only when a previous instance relaunched this one; on a first launch the extra
        // is absent and the field stays null until playAlarmSound creates a player.
        SerializableMediaPlayer ringtoneObj = (SerializableMediaPlayer) intent.getSerializableExtra("ringtone_obj");
        Log.d("this", "dene2 " + ringtoneObj);
        if (ringtoneObj != null) {
            ringtonePlayer = ringtoneObj;
        }
        // A relaunch carries the volumes saved before the first instance raised them.
        savedRingVolume = intent.getIntExtra("saved_ring_volume", -1);
        savedMediaVolume = intent.getIntExtra("saved_media_volume", -1);
        // Stored in the field before anything else reads it, because onResume, onStop and the
        // listeners all look the alarm up by ringingAlarmId.
        String alarmId = intent.getStringExtra("ringing_alarm_id");
        ringingAlarmId = alarmId;
        AlarmDatabase database = new AlarmDatabase(this);
        database.enableAlarm(ringingAlarmId);
        Alarm alarm = database.getAlarm(alarmId);
        String time = alarm.formatTime();

        // Any off method other than shake or math, including an unknown one, gets the normal
        // layout with dismiss and snooze buttons.
        switch (alarm.offMethod) {
            case "shake":
                setContentView(R.layout.popup_alarm_shake);
                TextView shakeTitle = (TextView) findViewById(R.id.title_alarm_pop_up);
                String stringTitle = database.getAlarm(alarmId).title;
                if (stringTitle.equals("")) {
                    if (alarm.am) {
                        shakeTitle.setText(time + " AM");
                    } else {
                        shakeTitle.setText(time + " PM");
                    }
                } else {
                    Log.d("this", "titles2! " + database.getAlarm(alarmId).title);
                    shakeTitle.setText(database.getAlarm(alarmId).title);
                }

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The preference is stored as a string with a default of "30", and
                // Integer.parseInt throws NumberFormatException for anything that is not a plain
                // integer.
                String shakeCountStr = sharedPrefs.getString("shake_count", "30");
                shakeTotal = Integer.parseInt(shakeCountStr);

                String noOfShakesDone = intent.getStringExtra("no_of_shakes_done");
                String isFirstTime = intent.getStringExtra("is_first_time");

                Log.d("this", "hello2 " + shakeCount + " " + shakeTotal + " no of shakes: " + noOfShakesDone);
                // Relaunch and notification intents always set is_first_time to "false", so a null
                // value means some other launcher started the activity. In that case the count is
                // shakeTotal minus the no_of_shakes_done extra; for example, a total of 30 with
                // "30" gives 0.
                if (isFirstTime == null) {
                    shakeCount = shakeTotal - Integer.parseInt(noOfShakesDone);
                    Log.d("this", "hello first time");
                } else {
                    // Resumes the count from the previous instance; for example, "12" gives
                    // shakeCount 12, and the counter below shows 30 - 12 = 18.
                    shakeCount = Integer.parseInt(noOfShakesDone);
                    Log.d("this", "hello NOT first time");
                }
                Log.d("this", "hello3 " + shakeCount + " " + shakeTotal);

                TextView count = (TextView) findViewById(R.id.count);
                // With no shakes done, the raw preference string is shown; otherwise the number of
                // shakes still needed is shown.
                if (shakeCount == 0) {
                    Log.d("this", "shake count" + shakeCountStr);
                    count.setText(shakeCountStr);
                } else {
                    count.setText("" + (shakeTotal - shakeCount));
                }
                shakeTarget = Integer.parseInt(shakeCountStr);
                // Only builds the listener; onResume registers it, and onStop unregisters it.
                setupShakeSensor();

                tracker.send(new HitBuilders
                        .EventBuilder()
                        .setCategory("Action")
                        .setAction("AlarmRings - Shake")
                        .build());
                break;

            case "math":
                setContentView(R.layout.popup_alarm_math);
                TextView tvTimeMath = (TextView) findViewById(R.id.tv_time);
                if (!database.getAlarm(alarmId).title.equals("")) {
                    tvTimeMath.setText(database.getAlarm(alarmId).title);
                } else {
                    if (alarm.am) {
                        tvTimeMath.setText(time + " AM");
                    } else {
                        tvTimeMath.setText(time + " PM");
                    }
                }

                setupMathKeypad();

                tracker.send(new HitBuilders
                        .EventBuilder()
                        .setCategory("Action")
                        .setAction("AlarmRings - Math")
                        .build());
                break;

            default:
                setContentView(R.layout.popup_alarm_normal);
                TextView normalTitle = (TextView) findViewById(R.id.title_alarm_pop_up);
                Log.d("this", "titles! " + database.getAlarm(alarmId).title);
                if (database.getAlarm(alarmId).title.equals("")) {
                    if (alarm.am) {
                        normalTitle.setText(time + " AM");
                    } else {
                        normalTitle.setText(time + " PM");
                    }
                } else {
                    normalTitle.setText(database.getAlarm(alarmId).title);
                }

                setupDismissButtons(alarmId);

                tracker.send(new HitBuilders
                        .EventBuilder()
                        .setCategory("Action")
                        .setAction("AlarmRings - Normal")
                        .build());
                break;
        }

        // Runs after every layout branch, so each off method shows the banner.
        AdsHelper.loadBannerAd(this);
        AdsHelper.showBanner();

    }

    /**
     * The sum's answer is captured in a final local that the OK listener reads. The digit buttons
     * are found by the resource names e_0 to e_9 and append their digit to tv_answer on release.
     * Every listener returns true, so it consumes the touch and handles its own press colouring on
     * down and up.
     */
    private void setupMathKeypad() {
        final int result = createMathProblem();
        final ImageButton deleteButton = (ImageButton) findViewById(R.id.e_delete);

        for (int i = 0; i <= 9; i++) {
            final Button digitButton = (Button) findViewById(getResources().getIdentifier("e_" + i, "id", getPackageName()));
            final int digit = i;
            digitButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            digitButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                            break;

                        case MotionEvent.ACTION_UP:
                            digitButton.setBackgroundColor(getResources().getColor(R.color.theme_color));

                            TextView editText = (TextView) findViewById(R.id.tv_answer);
                            String value = editText.getText().toString();
                            value += digit;
                            editText.setText(value);
                            break;
                    }
                    return true;
                }
            });
        }

        deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        deleteButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        break;

                    case MotionEvent.ACTION_UP:
                        deleteButton.setBackgroundColor(getResources().getColor(R.color.theme_color));

                        TextView editText = (TextView) findViewById(R.id.tv_answer);
                        String value = editText.getText().toString();
                        // The length check makes delete on an empty answer do nothing rather than
                        // throw from substring.
                        if (value.length() > 0) {
                            value = value.substring(0, value.length() - 1);
                            editText.setText(value);
                        }
                        break;
                }
                return true;
            }
        });

        final ImageButton okButton = (ImageButton) findViewById(R.id.e_ok);
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        okButton.setBackgroundColor(getResources().getColor(R.color.home_button_backColor_highlight));
                        break;

                    case MotionEvent.ACTION_UP:
                        okButton.setBackgroundColor(getResources().getColor(R.color.home_button_backColor));
                        final TextView tvAnswer = (TextView) findViewById(R.id.tv_answer);
                        // Compares text with the decimal form of the sum, so the answer must be
                        // typed exactly as the number; "07" does not match 7.
                        if (tvAnswer.getText().toString().equals("" + result)) {
                            // cleanUpAlarm runs before stopAlarm because stopAlarm ends the
                            // process.
                            cleanUpAlarm(ringingAlarmId);
                            stopAlarm();
                            openMainActivity();
                        } else {
                            // A wrong answer replaces the typed digits with a red message, and one
                            // second later the handler clears the field and restores its colour.
                            tvAnswer.setText(R.string.wrong_answer_math_problem_alarm_pop_up);
                            tvAnswer.setTextColor(Color.RED);
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tvAnswer.setText("");
                                    tvAnswer.setTextColor(getResources().getColor(R.color.separator));
                                }
                            }, 1000);
                        }
                        break;
                }
                return true;
            }
        });
    }

    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Picks two random operands by the math_complexity preference, compared case-insensitively,
     * shows "a+b" in tv_problem and returns the sum.
     */
    private int createMathProblem() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String complexity = sharedPrefs.getString("math_complexity", "Medium");
        TextView tv = (TextView) findViewById(R.id.tv_problem);
        int result = 0;

        int randomNumber1 = 0;
        int randomNumber2 = 0;

        Log.d("this", "math complexity " + complexity);

        if (complexity.toLowerCase().equals("medium")) {
            Log.d("this", "math complexity1 " + complexity);
            // Math.random() * 51 truncates to 0..50, so each medium operand is 50..100 and the sum
            // is 100..200.
            randomNumber1 = (int) (Math.random() * 51) + 50;
            randomNumber2 = (int) (Math.random() * 51) + 50;
            result = randomNumber1 + randomNumber2;
        } else if (complexity.toLowerCase().equals("easy")) {
            Log.d("this", "math complexity2 " + complexity);
            // Easy operands are 0..30 each, giving sums of 0..60.
            randomNumber1 = (int) (Math.random() * 31);
            randomNumber2 = (int) (Math.random() * 31);
            result = randomNumber1 + randomNumber2;
        } else if (complexity.toLowerCase().equals("hard")) {
            Log.d("this", "math complexity3 " + complexity);
            // Hard operands are 300..500 each, giving sums of 600..1000.
            randomNumber1 = (int) (Math.random() * 201) + 300;
            randomNumber2 = (int) (Math.random() * 201) + 300;
            result = randomNumber1 + randomNumber2;
        }

        // With an unrecognised complexity, neither branch runs, so the problem reads "0+0" and the
        // answer is 0.
        String text = randomNumber1 + "+" + randomNumber2;
        tv.setText(text);

        return result;
    }

    /**
     * The shared end of every off path: it restores only the volumes a -1 check shows were saved,
     * cancels notification 3 and the repeating vibration, disables the alarm, and opens
     * MainActivity unless a snooze was chosen.
     */
    private void stopAlarm() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (savedRingVolume > -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedRingVolume, 0);
        }
        if (savedMediaVolume > -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMediaVolume, 0);
        }
        // Uses the same id that showAlarmNotification posts under, so it removes the relaunch
        // notification if one is showing.
        cancelNotification(this, 3);

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();

        AlarmDatabase database = new AlarmDatabase(this);
        database.disableAlarm(ringingAlarmId);

        Intent intent = new Intent(AlarmPopUp.this, MainActivity.class);
        if (!snoozed) {
            startActivity(intent);
        }

        // Close the launcher activity and kill the process
        Log.d("this", "in cancel all vibrator on cancelled " + shakeCount + " " + shakeTotal);
        finishAffinity();
        // The process ends here, so this method never returns to its caller.
        System.exit(0);
    }

    /**
     * Static helper that cancels a posted notification by id through the system notification
     * service.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    private void setupShakeSensor() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Each shake first checks whether the target is already met; if not, it shows the
        // remaining count and then increments. With a target of 30 from zero, the first shake
        // shows 30 and the thirtieth shows 1, and the thirty-first shake stops the alarm.
        shakeListener = new ShakeDetector(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake() {

                TextView tv = (TextView) findViewById(R.id.count);

                if (shakeCount >= shakeTarget) {
                    cleanUpAlarm(ringingAlarmId);
                    stopAlarm();
                    alarmHandled = true;
                } else {
                    Log.d("this", "hello4 " + shakeCount + " " + shakeTotal);
                    tv.setText("" + (shakeTotal - shakeCount));
                    shakeCount++;
                }
                Log.d("this", "shaking the shake :-D :-D " + (shakeTotal - shakeCount));
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d("this", "start onResume()");

        super.onResume();

        tracker.setScreenName("Alarm Ring Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        AlarmDatabase database = new AlarmDatabase(this);
        Alarm alarm = database.getAlarm(ringingAlarmId);

        // A vibration value of "1" turns vibration on; stopAlarm cancels it.
        if (alarm.vibration.equals("1")) {
            startVibration();
        }

        switch (alarm.offMethod) {
            case "shake":
                // Registered here and unregistered in onStop, so shakes count only while the
                // activity is visible.
                sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
                break;
            case "math":
                break;
            default:
                break;
        }

        // A silent alarm skips playback, so neither stream volume is raised or saved in this
        // instance.
        if (!alarm.ringtoneType.equals("silent")) {
            playAlarmSound(alarm);
        }
    }

    /**
     * Ringtone and music parse alarm.ringtone as a content URI and play it on the alarm stream.
     * Other types load an asset file on the music stream. Each path raises its stream to the
     * maximum after saving the old level, and loops the sound.
     */
    private void playAlarmSound(Alarm alarm) {
        switch (alarm.ringtoneType) {
            case "ringtone":
                Log.d("this", "ringtone!1 " + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                Log.d("this", "ringtone!2 " + alarm.ringtone);

                Uri uri = Uri.parse(alarm.ringtone);
                if (ringtonePlayer == null) {
                    ringtonePlayer = new SerializableMediaPlayer();
                    try {
                        ringtonePlayer.setDataSource(this, uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Without a source the player can't be prepared; the alarm rings silent.
                        break;
                    }

                    final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                    // Saves the level before forcing the alarm stream to its maximum, so stopAlarm
                    // or rescheduleAlarm can put it back.
                    savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

                    // Starts playback only if the alarm stream reads non-zero after being raised;
                    // otherwise the prepared player stays unused.
                    if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        ringtonePlayer.setLooping(true);

                        try {
                            ringtonePlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ringtonePlayer.start();
                    }
                }
                break;

            // Same sequence as the ringtone case, except that prepare failures are logged under
            // both IllegalStateException and IOException.
            case "music":
                uri = Uri.parse(alarm.ringtone);
                Log.d("this", "URI!!!!! " + uri.toString());
                if (ringtonePlayer == null) {
                    ringtonePlayer = new SerializableMediaPlayer();
                    try {
                        ringtonePlayer.setDataSource(this, uri);
                    } catch (IOException e) {
                        Log.d("this", "URI!!1 " + e.toString());
                        e.printStackTrace();
                        break;
                    }

                    final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                    savedRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

                    if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        ringtonePlayer.setLooping(true);

                        try {
                            ringtonePlayer.prepare();
                        } catch (IllegalStateException e) {
                            Log.d("this", "URI!!2 " + e.toString());
                            e.printStackTrace();
                        } catch (IOException f) {
                            Log.d("this", "URI!!3 " + f.toString());
                            f.printStackTrace();
                        }
                        ringtonePlayer.start();
                    }
                }
                break;

            default:
                try {
                    // mediaPlayer is not passed to a relaunched instance, so each new instance
                    // starts its own asset player, and the instance it replaces releases its own.
                    if (mediaPlayer == null) {
                        Log.d("this", "URI!!!!! else " + alarm.ringtone);

                        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                        // Saves only when no earlier instance has already done so. For example, if
                        // the user had 5 and the first instance raised it to 15, the relaunch
                        // keeps 5 instead of recording 15.
                        if (savedMediaVolume == -1)
                            savedMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

                        AssetFileDescriptor descriptor;

                        // Loud tones come from assets/loud/<name>.ogg, and every other type comes
                        // from assets/melody/<name>.mp3.
                        if (alarm.ringtoneType.equals("loud")) {
                            descriptor = getApplicationContext().getAssets().openFd("loud/" + alarm.ringtone + ".ogg");
                        } else {
                            descriptor = getApplicationContext().getAssets().openFd("melody/" + alarm.ringtone + ".mp3");
                        }
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        descriptor.close();
                        mediaPlayer.prepare();
                        mediaPlayer.start();

                        mediaPlayer.setLooping(true);
                    }
                } catch (IOException ex) {
                    Log.d("this", "my exception is: " + ex.toString());
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Builds a pattern of initial delay, on time and off time from the vibration_intensity
     * preference and repeats it from index 0 until stopAlarm cancels it. Medium gives 2 s on and 1
     * s off, fast gives 200 ms on with no gap, and slow waits 10 ms and then gives 2 s on and 2 s
     * off.
     */
    private void startVibration() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String intensity = sharedPrefs.getString("vibration_intensity", "Medium");

        long[] pattern = {0, 0, 0};
        Log.d("this", "vibration " + intensity);

        if (intensity.toLowerCase().equals("medium")) {
            Log.d("this", "vibration1 " + intensity);
            pattern = new long[]{0, 2000, 1000};
        } else if (intensity.toLowerCase().equals("fast")) {
            Log.d("this", "vibration2 " + intensity);
            pattern = new long[]{0, 200, 0};
        } else if (intensity.toLowerCase().equals("slow")) {
            Log.d("this", "vibration3 " + intensity);
            pattern = new long[]{10, 2000, 2000};
        }
        vibrator.vibrate(pattern, 0);
    }

    /**
     * Carries the same extras as the notification's intent, including is_first_time "false", so
     * the new instance resumes the shake count from shakeCount directly.
     */
    private void relaunchAlarm() {
        Intent intent = new Intent(this, AlarmPopUp.class);
        intent.putExtra("ringing_alarm_id", ringingAlarmId);
        intent.putExtra("ringtone_obj", ringtonePlayer);
        intent.putExtra("no_of_shakes_done", shakeCount + "");
        intent.putExtra("is_first_time", "false");
        intent.putExtra("saved_ring_volume", savedRingVolume);
        intent.putExtra("saved_media_volume", savedMediaVolume);
        startActivity(intent);

        Log.d("this", "all fulfilled false back_to_front()");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.d("this", "focussed!");
        // Losing focus, as when the notification shade or another system dialog opens, sends
        // ACTION_CLOSE_SYSTEM_DIALOGS to ask the system to close it.
        if (!hasFocus) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    @Override
    protected void onStop() {
        Log.d("this", "start onStop()");
        Log.d("this", "all fulfilled");
        // Leaving the screen without dismissing or snoozing posts a notification and starts a
        // fresh copy of this activity, so the alarm keeps returning to the front. Dismiss and
        // snooze set alarmHandled first, so they take the stop path instead. The shake listener
        // stops with the screen, and onResume registers it again.
        if (sensorManager != null)
            sensorManager.unregisterListener(shakeListener);
        if (!alarmHandled) {
            Log.d("this", "all fulfilled false..........");
            // The fresh copy starts the built-in sound again, so this player is released.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            showAlarmNotification();
            relaunchAlarm();
        } else {
            Log.d("this", "all fulfilled true");
            stopAlarm();
            WakeLockManager.releaseWakeLock();
        }

        super.onStop();
    }

    /**
     * Posts notification 3 with the alarm title and formatted time; tapping it reopens this
     * activity with the current shake progress, ringtone player and saved volumes, and it clears
     * itself once tapped.
     */
    private void showAlarmNotification() {
        AlarmDatabase database = new AlarmDatabase(this);
        Alarm alarm = database.getAlarm(ringingAlarmId);
        String time = alarm.formatTime();
        String amPm;
        if (alarm.am) {
            amPm = " AM";
        } else {
            amPm = " PM";
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setColor(getResources().getColor(R.color.dark_theme_color))
                .setSmallIcon(R.drawable.alarm_32)
                .setContentTitle(alarm.title)
                .setContentText(time + amPm)
                .setAutoCancel(true);

        Log.d("this", "dene1 " + ringtonePlayer);

        Intent resultIntent = new Intent(this, AlarmPopUp.class);
        resultIntent.putExtra("ringing_alarm_id", ringingAlarmId);
        resultIntent.putExtra("ringtone_obj", ringtonePlayer);
        resultIntent.putExtra("no_of_shakes_done", shakeCount + "");
        resultIntent.putExtra("is_first_time", "false");
        resultIntent.putExtra("saved_ring_volume", savedRingVolume);
        resultIntent.putExtra("saved_media_volume", savedMediaVolume);

        // The stack builder object will contain an artificial back stack for the started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(AlarmPopUp.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a later post carries the latest shake count and volumes.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        mNotificationManager.notify(3, mBuilder.build());
        notificationManager = mNotificationManager;
    }

    /**
     * Dismiss turns the alarm off at once, while snooze only opens the period dialog; the alarm
     * keeps ringing until a period is picked.
     */
    private void setupDismissButtons(final String alarmId) {
        final Button dismissBtn = (Button) findViewById(R.id.btn_dismiss);
        final Button snoozeBtn = (Button) findViewById(R.id.btn_snooze);

        dismissBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dismissBtn.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        break;

                    case MotionEvent.ACTION_UP:
                        dismissBtn.setBackgroundColor(getResources().getColor(R.color.theme_color));
                        Log.d("this", "__________dismissal");
                        // alarmHandled is set before stopAlarm so that any onStop triggered while
                        // finishing takes the stop path rather than relaunching.
                        cleanUpAlarm(alarmId);
                        alarmHandled = true;
                        stopAlarm();
                        finishAffinity();
                        break;
                }
                return true;
            }
        });

        snoozeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        snoozeBtn.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        break;

                    case MotionEvent.ACTION_UP:
                        snoozeBtn.setBackgroundColor(getResources().getColor(R.color.theme_color));
                        showSnoozeDialog();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Highlights the stored period, then wires all four rows to the same listener, which tells
     * them apart by view id; the returned index is only logged.
     */
    private void showSnoozeDialog() {
        Dialog snoozeDialog = new Dialog(this);
        snoozeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        snoozeDialog.setContentView(R.layout.dialog_snooze);
        int already_selected = highlightSnoozeOption(snoozeDialog);
        Log.d("this", "f111 already_selected " + already_selected);

        LinearLayout fiveMin = (LinearLayout) snoozeDialog.findViewById(R.id.five_minutes);
        LinearLayout tenMin = (LinearLayout) snoozeDialog.findViewById(R.id.ten_minutes);
        LinearLayout twentyMin = (LinearLayout) snoozeDialog.findViewById(R.id.twenty_minutes);
        LinearLayout thirtyMin = (LinearLayout) snoozeDialog.findViewById(R.id.thirty_minutes);

        setSnoozeOption(fiveMin, snoozeDialog);
        setSnoozeOption(tenMin, snoozeDialog);
        setSnoozeOption(twentyMin, snoozeDialog);
        setSnoozeOption(thirtyMin, snoozeDialog);

        snoozeDialog.show();
    }

    /**
     * A press highlights the row; on release, the matching minutes string is stored under
     * snooze_period, and the alarm is rescheduled.
     */
    public void setSnoozeOption(LinearLayout linearLayout, final Dialog dialog) {
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;

                    case MotionEvent.ACTION_UP:
                        view.setBackgroundColor(Color.TRANSPARENT);
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AlarmPopUp.this);
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        if (view.getId() == R.id.five_minutes) {
                            Log.d("this", "f111");
                            editor.putString("snooze_period", "5");
                        } else if (view.getId() == R.id.ten_minutes) {
                            Log.d("this", "f111");
                            editor.putString("snooze_period", "10");
                        } else if (view.getId() == R.id.twenty_minutes) {
                            Log.d("this", "f111");
                            editor.putString("snooze_period", "20");
                        } else if (view.getId() == R.id.thirty_minutes) {
                            Log.d("this", "f111");
                            editor.putString("snooze_period", "30");
                        }
                        // apply updates the in-memory preferences at once, so rescheduleAlarm
                        // reads the period just chosen even though the disk write happens later.
                        editor.apply();
                        // Both flags are set once a period is picked, so a dialog closed without
                        // one leaves the alarm ringing. When rescheduleAlarm finishes the task,
                        // onStop then takes the stop path without relaunching, and stopAlarm skips
                        // opening MainActivity.
                        snoozed = true;
                        alarmHandled = true;
                        dialog.dismiss();
                        rescheduleAlarm();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Returns 0 to 3 for the periods 5, 10, 20 and 30, or -1 when the stored value matches none of
     * them and no row is highlighted.
     */
    private int highlightSnoozeOption(Dialog dialog) {
        int already_selected = -1;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AlarmPopUp.this);
        String snoozePeriod = sharedPrefs.getString("snooze_period", "10");

        switch (snoozePeriod) {
            case "5":
                LinearLayout fiveMin = (LinearLayout) dialog.findViewById(R.id.five_minutes);
                fiveMin.setBackgroundColor(getResources().getColor(R.color.highlight));
                already_selected = 0;
                break;
            case "10":
                LinearLayout tenMin = (LinearLayout) dialog.findViewById(R.id.ten_minutes);
                tenMin.setBackgroundColor(getResources().getColor(R.color.highlight));
                already_selected = 1;
                break;
            case "20":
                LinearLayout twentyMin = (LinearLayout) dialog.findViewById(R.id.twenty_minutes);
                twentyMin.setBackgroundColor(getResources().getColor(R.color.highlight));
                already_selected = 2;
                break;
            case "30":
                LinearLayout thirtyMin = (LinearLayout) dialog.findViewById(R.id.thirty_minutes);
                thirtyMin.setBackgroundColor(getResources().getColor(R.color.highlight));
                already_selected = 3;
                break;
        }
        return already_selected;
    }

    /**
     * Stores a new hidden alarm snooze_period minutes from now that copies the ringing alarm's
     * sound, vibration and off method and points back to it through refId. It then recomputes the
     * upcoming alarm, restores the saved volumes and finishes the task.
     */
    private void rescheduleAlarm() {
        AlarmDatabase database = new AlarmDatabase(getApplicationContext());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AlarmPopUp.this);
        String snoozePeriod = sharedPrefs.getString("snooze_period", "10");

        Calendar c = Calendar.getInstance();

        // Seconds and milliseconds are cleared after adding, so 07:58:42 plus 10 minutes becomes
        // 08:08:00; past midnight, the day rolls over as well.
        c.add(Calendar.MINUTE, Integer.parseInt(snoozePeriod));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        Alarm ringingAlarm = database.getAlarm(ringingAlarmId);

        Alarm alarm = new Alarm();
        Log.d("this", "here i mm2 " + ringingAlarm);
        alarm.title = ringingAlarm.title;
        // The time is written without zero padding, so 08:08 is stored as "8:8".
        alarm.time = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
        // Clearing all seven day flags makes the copy a one-off alarm.
        alarm.dayMon = "0";
        alarm.dayTue = "0";
        alarm.dayWed = "0";
        alarm.dayThu = "0";
        alarm.dayFri = "0";
        alarm.daySat = "0";
        alarm.daySun = "0";
        alarm.ringtone = ringingAlarm.ringtone;
        alarm.ringtoneType = ringingAlarm.ringtoneType;
        alarm.vibration = ringingAlarm.vibration;
        alarm.offMethod = ringingAlarm.offMethod;
        alarm.shakeCount = ringingAlarm.shakeCount;
        alarm.mathCount = ringingAlarm.mathCount;
        alarm.status = ringingAlarm.status;
        // Marks the copy as hidden, which also keeps cleanUpAlarm from changing its status later.
        alarm.hidden = "1";
        alarm.refId = ringingAlarm.alarmId;
        // Calendar.MONTH counts from 0, so a copy made on 5 January is recorded as "5-0-" followed
        // by the year.
        alarm.createdOn = c.get(Calendar.DAY_OF_MONTH) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.YEAR);

        Log.d("this", "here i mm1 " + alarm);
        Log.d("this", "_________________________________________");

        database.insertAlarm(alarm);
        NextAlarmResolver nextAlarmResolver = new NextAlarmResolver();
        nextAlarmResolver.updateUpcomingAlarm(getApplicationContext());

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (savedRingVolume > -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedRingVolume, 0);
        }
        if (savedMediaVolume > -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMediaVolume, 0);
        }

        finishAffinity();
    }

    /**
     * Changes the status only of a visible alarm with no repeat days, leaving repeating and hidden
     * snooze alarms alone, and then always recomputes the next upcoming alarm.
     */
    private void cleanUpAlarm(String alarmId) {
        AlarmDatabase database = new AlarmDatabase(this);
        Alarm alarm = database.getAlarm(alarmId);

        Log.d("this", "in " + alarm);
        if (alarm.hidden.equals("0")) {
            Log.d("this", "in hidden " + alarm);
            if (alarm.dayMon.equals("0") && alarm.dayTue.equals("0") && alarm.dayWed.equals("0") && alarm.dayThu.equals("0") && alarm.dayFri.equals("0") && alarm.daySat.equals("0") && alarm.daySun.equals("0")) {
                Log.d("this", "in hidden in");
                database.changeStatus(alarmId, alarm);
            }
        }
        Log.d("this", "_________________________________________");

        NextAlarmResolver nextAlarmResolver = new NextAlarmResolver();
        nextAlarmResolver.updateUpcomingAlarm(getApplicationContext());
    }

}
