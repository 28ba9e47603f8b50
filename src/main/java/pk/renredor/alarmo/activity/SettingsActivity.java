/*
 * Shows and edits three alarm preferences (vibration intensity, math complexity and shake count),
 * each stored as a string in the default SharedPreferences. onCreate fills the three summary
 * TextViews from the stored values, falling back to Medium, Medium and 30. It then wires touch
 * listeners on each row and on its arrow button, and releasing either one opens that setting's
 * single-choice dialog. Each dialog preselects the current value through its matching get...Index
 * method, and a pick writes the new string, updates the summary text and closes the dialog. The
 * lifecycle overrides forward pause, resume and destroy to AdsHelper and send a screen-view hit to
 * the analytics tracker on each resume.
 */
package pk.renredor.alarmo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.library.AdsHelper;
import pk.renredor.alarmo.library.AppController;
import pk.renredor.alarmo.library.DeviceUtils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Taken from the application object in onCreate; onResume reads it without a null check, which
     * works because the lifecycle always runs onCreate before onResume.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Static counter shared through DeviceUtils, incremented once per creation of this screen;
        // onStop only logs its current value.
        DeviceUtils.interstitialCounter++;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");

        // Must run after setContentView, because both calls look up views from the inflated layout
        // and findViewById finds nothing before it.
        updateSummaries();
        setupTouchListeners();


        // Loads and then shows the banner through the static AdsHelper; the pause, resume and
        // destroy overrides below keep the ad in step with this activity's lifecycle.
        AdsHelper.loadBannerAd(this);
        AdsHelper.showBanner();


        // Obtain the shared Tracker instance.
        AppController application = (AppController) getApplication();
        tracker = application.getTracker();

    }


    /**
     * Every menu item, including the up arrow enabled in onCreate, just finishes this activity and
     * reports the event as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        finish();
        return true;
    }


    @Override
    public void onPause() {
        // Ads are paused before the superclass call here and resumed after it in onResume, so the
        // ad is idle whenever the activity is not in the foreground.
        AdsHelper.pauseAds();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsHelper.resumeAds();

        // The screen name is set before each hit, so every return to this screen, such as coming
        // back from another app, is counted as a new screen view.
        tracker.setScreenName("Setting Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        // Releases the ad resources before the activity is torn down.
        AdsHelper.destroyAds();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Debug log only; it reports the counter incremented in onCreate.
        Log.d("this", "MainActivity.when_to_show_interstetial_ads++; " + DeviceUtils.interstitialCounter);

    }


    /**
     * Shows the stored strings as they are. The defaults here (Medium, Medium, 30) match the
     * defaults used by getVibrationIndex, getMathComplexityIndex and getShakeCountIndex, so the
     * summary and the item preselected in each dialog agree when nothing has been saved yet.
     */
    private void updateSummaries() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String vibration = pref.getString("vibration_intensity", "Medium");
        String mathComplexity = pref.getString("math_complexity", "Medium");
        String shakeCount = pref.getString("shake_count", "30");

        TextView vibrationText = (TextView) findViewById(R.id.setting_notify_which_vibration);
        TextView complexityText = (TextView) findViewById(R.id.setting_notify_which_complexity);
        TextView shakeCountText = (TextView) findViewById(R.id.setting_notify_which_shake_count);

        vibrationText.setText(vibration);
        complexityText.setText(mathComplexity);
        shakeCountText.setText(shakeCount);

    }


    /**
     * Installs six touch listeners. Each row layout and its arrow ImageButton behave the same way:
     * the row is highlighted on ACTION_DOWN, and on ACTION_UP the highlight is cleared and that
     * row's dialog opens. Every listener returns true, which consumes the whole gesture, so the
     * dialog is opened from the touch handler and no click listener is involved.
     */
    private void setupTouchListeners() {
        // When vibration layout is clicked
        Log.d("this", "hello yea");
        final LinearLayout vibrationLayout = (LinearLayout) findViewById(R.id.l_vib);
        vibrationLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only DOWN and UP are handled; other actions such as MOVE fall through the switch
                // and are still consumed by the return true.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        vibrationLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        vibrationLayout.setBackgroundColor(Color.TRANSPARENT);
                        showVibrationDialog();
                        break;

                }

                return true;
            }
        });

        final LinearLayout shakeCountLayout = (LinearLayout) findViewById(R.id.l_shake_count);
        shakeCountLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        shakeCountLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        shakeCountLayout.setBackgroundColor(Color.TRANSPARENT);

                        showShakeCountDialog();
                        break;
                }
                return true;
            }
        });

        final LinearLayout complexityLayout = (LinearLayout) findViewById(R.id.l_math_complexity);
        complexityLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        complexityLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        complexityLayout.setBackgroundColor(Color.TRANSPARENT);
                        showMathComplexityDialog();
                        break;

                }

                return true;
            }
        });


        // The arrow's listener highlights vibrationLayout rather than the button itself, so
        // pressing the arrow looks the same as pressing the row and opens the same dialog.
        ImageButton arrowVibration = (ImageButton) findViewById(R.id.imageButton10);
        arrowVibration.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        vibrationLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        vibrationLayout.setBackgroundColor(Color.TRANSPARENT);
                        showVibrationDialog();
                        break;

                }

                return true;
            }
        });

        // Same pattern as the vibration arrow, tied to shakeCountLayout and the shake count
        // dialog.
        ImageButton arrowShakeCount = (ImageButton) findViewById(R.id.imageButton12);
        arrowShakeCount.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        shakeCountLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        shakeCountLayout.setBackgroundColor(Color.TRANSPARENT);

                        showShakeCountDialog();
                        break;
                }
                return true;
            }
        });

        // Same pattern, tied to complexityLayout and the math complexity dialog.
        ImageButton arrowMathComplexity = (ImageButton) findViewById(R.id.imageButton13);
        arrowMathComplexity.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        complexityLayout.setBackgroundColor(getResources().getColor(R.color.highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        complexityLayout.setBackgroundColor(Color.TRANSPARENT);
                        showMathComplexityDialog();
                        break;

                }

                return true;
            }
        });
    }


    /**
     * The labels are padded with spaces for display only. The click handler maps the tapped
     * position, not the label text, to one of the stored words Easy, Medium or Hard.
     */
    private void showMathComplexityDialog() {
        CharSequence[] choices = new CharSequence[]{
                " Easy ", " Medium ", " Hard "
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.math_complexity);

        // Preselects the stored setting, so the dialog opens with the current choice checked.
        int index = getMathComplexityIndex();
        // The application context reads the same default preferences file as the activity; it is
        // declared final so the anonymous listener can capture it.
        final Context context = getApplication();
        builder.setSingleChoiceItems(choices, index,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The summary text is set from a string resource, while the stored value
                        // is a fixed English word; after a restart, updateSummaries shows the
                        // stored word itself.
                        TextView notifyWhich = (TextView) findViewById(R.id.setting_notify_which_complexity);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        // which is the tapped position in choices: 0 is Easy, 1 is Medium and 2 is
                        // Hard.
                        switch (which) {
                            case 0:
                                editor.putString("math_complexity", "Easy");
                                notifyWhich.setText(getResources().getString(R.string.easy));
                                break;
                            case 1:
                                editor.putString("math_complexity", "Medium");
                                notifyWhich.setText(getResources().getString(R.string.medium));
                                break;
                            case 2:
                                editor.putString("math_complexity", "Hard");
                                notifyWhich.setText(getResources().getString(R.string.hard));
                                break;
                        }
                        // apply saves in the background. Dismissing on the first tap makes
                        // choosing an item the confirmation, with no separate OK button.
                        editor.apply();
                        dialog.dismiss();
                    }
                });
        // Cancel only closes the dialog and leaves the stored value unchanged.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Maps the stored complexity to a dialog position, ignoring case. An unset value reads as
     * Medium and gives 1, easy gives 0, and any other string, whether Hard or unrecognised, gives
     * 2.
     */
    private int getMathComplexityIndex() {
        int index = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String mathComplexity = pref.getString("math_complexity", "Medium");
        if (mathComplexity.toLowerCase().equals("medium"))
            index = 1;
        else if (mathComplexity.toLowerCase().equals("easy"))
            index = 0;
        else
            index = 2;
        return index;
    }


    /**
     * Offers shake counts from 10 to 50 in steps of 10. The choice is saved as a digit string
     * because updateSummaries and getShakeCountIndex read it back with getString.
     */
    private void showShakeCountDialog() {
        CharSequence[] choices = new CharSequence[]{
                " 10 ", " 20 ", " 30 ", " 40 ", " 50 "
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.shake_count);

        final Context context = getApplication();
        // Preselects the stored count; for example, a stored 40 opens the dialog with the fourth
        // entry checked.
        int index = getShakeCountIndex();
        Log.d("this", "already selected " + index);
        builder.setSingleChoiceItems(choices, index,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView notifyWhich = (TextView) findViewById(R.id.setting_notify_which_shake_count);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        Log.d("this", "already selected2 " + which);
                        // Position to stored value follows (which + 1) * 10: position 0 gives 10,
                        // 2 gives 30 and 4 gives 50.
                        switch (which) {
                            case 0:
                                Log.d("this", "already 0 " + which);
                                editor.putString("shake_count", "10");
                                notifyWhich.setText(getResources().getString(R.string.ten));
                                break;
                            case 1:
                                Log.d("this", "already 1 " + which);
                                editor.putString("shake_count", "20");
                                notifyWhich.setText(getResources().getString(R.string.twenty));
                                break;
                            case 2:
                                Log.d("this", "already 2 " + which);
                                editor.putString("shake_count", "30");
                                notifyWhich.setText(getResources().getString(R.string.thirty));
                                break;
                            case 3:
                                Log.d("this", "already 3 " + which);
                                editor.putString("shake_count", "40");
                                notifyWhich.setText(getResources().getString(R.string.forty));
                                break;
                            case 4:
                                Log.d("this", "already 4 " + which);
                                editor.putString("shake_count", "50");
                                notifyWhich.setText(getResources().getString(R.string.fifty));
                                break;
                        }
                        // Saves the chosen count in the background and closes the dialog, the same
                        // as the complexity dialog.
                        editor.apply();
                        dialog.dismiss();
                    }
                });
        // Cancel leaves shake_count as it was.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Compares exact strings with no trimming. An unset value defaults to 30, which is index 2.
     * Any value other than 10 to 40, including 50 or an unexpected string, falls to the default
     * branch and gives index 4, the 50 entry.
     */
    private int getShakeCountIndex() {
        int index = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String shakeCount = pref.getString("shake_count", "30");
        switch (shakeCount) {
            case "10":
                index = 0;
                break;
            case "20":
                index = 1;
                break;
            case "30":
                index = 2;
                break;
            case "40":
                index = 3;
                break;
            default:
                index = 4;
                break;
        }


        return index;
    }


    /**
     * Follows the same steps as the complexity dialog, storing Slow, Medium or Fast under
     * vibration_intensity.
     */
    private void showVibrationDialog() {
        CharSequence[] choices = new CharSequence[]{
                " Slow ", " Medium ", " Fast "
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle(R.string.vibration_intensity);


        final Context context = getApplication();
        int index = getVibrationIndex();
        builder.setSingleChoiceItems(choices, index,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView notifyWhich = (TextView) findViewById(R.id.setting_notify_which_vibration);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        // 0 is Slow, 1 is Medium and 2 is Fast; the Medium label reuses the same
                        // string resource as the complexity dialog.
                        switch (which) {
                            case 0:
                                editor.putString("vibration_intensity", "Slow");
                                notifyWhich.setText(getResources().getString(R.string.slow));
                                break;
                            case 1:
                                editor.putString("vibration_intensity", "Medium");
                                notifyWhich.setText(getResources().getString(R.string.medium));
                                break;
                            case 2:
                                editor.putString("vibration_intensity", "Fast");
                                notifyWhich.setText(getResources().getString(R.string.fast));
                                break;
                        }
                        // Saves the chosen intensity in the background and closes the dialog on
                        // the first tap.
                        editor.apply();
                        dialog.dismiss();
                    }
                });
        // Cancel leaves vibration_intensity unchanged.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Ignores case: slow gives 0; medium, which is also the default when unset, gives 1; anything
     * else gives 2.
     */
    private int getVibrationIndex() {
        int index = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String vibration = pref.getString("vibration_intensity", "Medium");
        if (vibration.toLowerCase().equals("slow"))
            index = 0;
        else if (vibration.toLowerCase().equals("medium"))
            index = 1;
        else
            index = 2;

        return index;
    }


}
