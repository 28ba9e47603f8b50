/*
 * Runs the alarm app's home screen. It lists saved alarms from Alarm.getAlarms, labels the next
 * scheduled alarm, and offers a quick-alarm dialog that inserts an alarm a chosen offset ahead
 * through AlarmDatabase and then reschedules with NextAlarmResolver. The static fields alarms,
 * nextAlarmView, currentContext and exitDialog are shared with static methods such as
 * updateNextAlarmLabel, so onCreate has to fill them before onStart and onResume read them.
 * onCreate also registers with Google Cloud Messaging on an AsyncTask, reports the device to a
 * registration URL, loads ads, and may prompt about the Huawei protected-apps screen. A shared
 * counter in DeviceUtils, bumped by share, rate, other-apps and quick-alarm actions, shows an
 * interstitial whenever it is a multiple of three.
 */
package pk.renredor.alarmo.activity;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.adapters.AlarmAdapter;
import pk.renredor.alarmo.adapters.IconListAdapter;
import pk.renredor.alarmo.library.AdsHelper;
import pk.renredor.alarmo.library.AlarmDatabase;
import pk.renredor.alarmo.library.AppController;
import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.alarm.Alarm;
import pk.renredor.alarmo.library.alarm.NextAlarmResolver;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Value written to the skipProtectedAppsMessage preference when either button of the
     * protected-apps dialog is pressed; while that preference is true the prompt stays hidden
     * until the nav_caution item clears it.
     */
    public static boolean skipFlag = true;

    /**
     * Static so the static updateNextAlarmLabel can test whether any alarms exist; null until
     * setupAlarmList runs in onCreate, then replaced by every refreshAlarms.
     */
    static ArrayList<Alarm> alarms = null;
    /**
     * Set to each new instance in onCreate; getCurrentActivity casts it back, and the share and
     * protected-apps dialogs take their colors through it.
     */
    static Context currentContext;
    /**
     * Built by createExitDialog on each resume and shown by onBackPressed; other code reaches it
     * through getExitDialog.
     */
    static Dialog exitDialog;
    /**
     * Static so the static updateNextAlarmLabel can write the label; assigned in onCreate after
     * the alarm list is set up.
     */
    static TextView nextAlarmView;
    GoogleCloudMessaging gcm;
    String registrationId;
    /**
     * Passed unchanged to gcm.register in registerInBackground.
     */
    String senderId = "YOUR_GCM_SENDER_ID";
    /**
     * Lets onStart run the NextAlarmResolver pass only on the first start of this instance.
     */
    Boolean started = false;
    /**
     * Dialog currently opened by showQuickAlarmDialog; the minute, reset and OK handlers reach its
     * time label and dismiss it through this field.
     */
    Dialog quickAlarmDialog = null;
    /**
     * Set by the sound toggle; when true, scheduleQuickAlarm stores the alarm with type "silent"
     * instead of "ringtone". It outlives each dialog, so the next dialog starts in the same mode.
     */
    Boolean vibrateEnabled = false;
    /**
     * Counts taps on the sound toggle: starting at 1, an odd count turns vibration on and an even
     * one turns it off, so taps alternate on, off, on.
     */
    int toggleCount =1;

    /**
     * Pending quick-alarm offset as decimal strings; addQuickMinutes zero-pads them for the
     * "+HH:MM" label and scheduleQuickAlarm parses them back with Integer.parseInt.
     */
    String quickHours = "00";
    String quickMinutes = "00";
    /**
     * Raw minute sum from the last minute button, kept before addQuickMinutes carries it into
     * hours.
     */
    String totalQuickMinutes = "";

    private Tracker tracker;

    public static Dialog getExitDialog(){
        return exitDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored first because getCurrentActivity is used further down, by getRegistrationId and
        // by the GCM task.
        currentContext = this;

        // Tracker obtained from AppController; it receives the screen and event hits sent from
        // this screen.
        tracker = ((AppController) getApplication()).getTracker();

        Intent intent = getIntent();

        setContentView(R.layout.activity_main);

        // getStringExtra returns null when an extra is absent, so on a normal launch resumeState
        // ends up null and handleResumeIntent is skipped; these defaults only survive if reading
        // the intent throws.
        String resumeState = "hello";
        Log.d("this","delay 1");
        String alarmId = "-1";
        try {
            resumeState = intent
                    .getStringExtra("resume");
            alarmId = intent
                    .getStringExtra("ringing_alarm_id");

        }catch (Exception e){}

        if (resumeState != null) {
            handleResumeIntent(resumeState,alarmId);
        }

        //START SECTION FOR NOTIFICATIONS
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            registrationId = getRegistrationId(getCurrentActivity());
            // Starts the network registration on a worker thread; its outcome is only visible as a
            // toast posted from sendRequest.
            registerInBackground();

        } else {
            Log.d("TAG", "No valid Google Play Services APK found.");
        }
        //END SECTION FOR NOTIFICATIONS


        //SETUP SECTIONS
        setupToolbar();
        setupNavigation();
        // Must run before onStart, since updateNextAlarmLabel reads the static alarms list that
        // this fills.
        setupAlarmList();
        bindAddAlarmButton((Button) findViewById(R.id.button2));
        bindQuickAlarmButton((ImageButton) findViewById(R.id.imageButton3));
        nextAlarmView = (TextView) findViewById(R.id.tvNextAlarm);

        //LOAD ADS
        AdsHelper.loadInterstitialAd(this);

        AdsHelper.loadBannerAd(this);

        AdsHelper.showBanner();

        //show protected apps dialog for huawei
        showProtectedAppsDialog();

    }

    @Override
    protected void onStart() {
        //SHOW NEXT ALARM LABEL
        if(!started){
            // Computes the upcoming alarm before the label is drawn; guarded by started so only
            // the first onStart of this instance does it, while onResume only redraws the label.
            new NextAlarmResolver().updateUpcomingAlarm(this);
            updateNextAlarmLabel();
            Log.d("this","hhuu");
        }
        Log.d("this","hhuu2");
        started = true;
        super.onStart();
    }

    private void createExitDialog(){
        // The dialog is static. It is built again when another instance resumes, so it never
        // belongs to a destroyed activity's window.
        if(exitDialog == null || exitDialog.getOwnerActivity() != this){
            exitDialog = new Dialog(this);
            exitDialog.setOwnerActivity(this);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setContentView(R.layout.dialog_exit);

            // Width comes from a dimension resource converted to pixels and truncated to int; the
            // height wraps the content.
            int width = (int)getCurrentActivity().getResources().getDimension(R.dimen.exit_dialog_ad_width);

            exitDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

            // The ad is loaded only into a freshly built dialog, so a dialog already owned by this
            // activity keeps its ad on later resumes.
            AdsHelper.loadDialogAd(exitDialog);

            AdsHelper.showDialogAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("this", "onResume");

        // Runs on every resume, so by the time a back press calls getExitDialog a dialog owned by
        // this instance exists.
        createExitDialog();

        // Home is re-checked on each resume so it is the highlighted item whenever this screen
        // comes back from another one.
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navigationView.getMenu().getItem(0).setChecked(true);


        //REFRESH THE ALARMS
        refreshAlarms();

        // Alarms are reloaded just above so changes made while another screen was on top appear.
        // When the shared counter is a multiple of three an interstitial shows and the counter
        // steps past it, so resuming again without another action does not repeat it; e.g. counter
        // 3 shows the ad and becomes 4.
        if(DeviceUtils.interstitialCounter % 3 == 0) {
            AdsHelper.showInterstitial();
            DeviceUtils.interstitialCounter++;
        }

        //SHOW NEXT ALARM LABEL
        updateNextAlarmLabel();

        //RESUME AD BANNERS
        AdsHelper.resumeAds();

        //RECORDING ANALYTICS
        tracker.setScreenName("Home Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Casts the static context set in onCreate, so it returns the most recently created instance,
     * not necessarily the caller.
     */
    public static Activity getCurrentActivity(){
        return (Activity)currentContext;
    }


    @Override
    public void onPause(){

        AdsHelper.pauseAds();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only shows the empty message; it never hides it when alarms exist. Relies on alarms
        // having been loaded in onCreate.
        if(alarms.size()==0){
            ((TextView)findViewById(R.id.tvNoAlarm)).setVisibility(View.VISIBLE);
        }
    }

    private void setupNavigation(){
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Item 0 is Home; it starts checked because this is the home screen.
        navigationView.getMenu().getItem(0).setChecked(true);

        // Remove tint on navbar icons
        navigationView.setItemIconTintList(null);
    }

    private void handleResumeIntent(String resumeState,String ringingAlarmId){

        Log.d("this","alaaaaaa!"+ ringingAlarmId+" "+resumeState);

        // "ar" is the only value handled: the task's activities are finished and AlarmPopUp is
        // started with the ringing alarm id and the shake_count preference (default "30") as
        // no_of_shakes_done. finishAffinity does not stop onCreate, so the rest of setup still
        // runs after this returns.
        if(resumeState.equals("ar")) {
            finishAffinity();
            String shakeCount = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("shake_count", "30");
            Intent intent = new Intent(this, AlarmPopUp.class);
            intent.putExtra("ringing_alarm_id", ringingAlarmId);
            intent.putExtra("no_of_shakes_done", shakeCount);
            startActivity(intent);
        }

    }

    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the drawer to the toolbar's navigation button; syncState then sets the
        // indicator to match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );

        drawer.setDrawerListener(toggle);

        toggle.syncState();

    }

    private void setupAlarmList(){
        // Also fills the static alarms that updateNextAlarmLabel reads.
        alarms = loadAlarms();

        //IF NO ALARM IS FOUND, DISPLAY A MESSAGE
        if(alarms.size()==0)
            showNoAlarms();
        else{
            AlarmAdapter adapter = new AlarmAdapter(this,alarms);
            //Set adapter to list view and it to visible
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            bindAlarmClicks(listView);
            // Before API 19 a header can only be added before the adapter is set.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
                listView.addHeaderView(new View(getApplicationContext()));
                listView.addFooterView(new View(getApplicationContext()));
            }
        }
    }


    /**
     * Every row opens AddAlarmActivity with the row view's tag as "id" and message
     * "second_screen"; the tag is cast to String, so the adapter's rows must carry a String tag or
     * none.
     */
    private void bindAlarmClicks(ListView listView){
        //SOME CODE TO HANDLE ALARM CLICKS
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id){

                Intent intent = new Intent(MainActivity.this,
                        AddAlarmActivity.class);
                intent.putExtra("id", (String) v.getTag());
                intent.putExtra("message","second_screen");
                startActivity(intent);
            }
        });
    }

    private void showNoAlarms(){
        ((ListView) findViewById(R.id.listView)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.tvNoAlarm)).setVisibility(View.VISIBLE);
    }

    private ArrayList<Alarm> loadAlarms(){
        // Both setupAlarmList and refreshAlarms load through here, so the list always reflects
        // storage at the time of the call.
        return Alarm.getAlarms(this, false);
    }


    private void bindQuickAlarmButton(final ImageButton button){
        // The listener returns true for every event, so it consumes the whole gesture; the
        // highlight appears on ACTION_DOWN and the dialog opens only on ACTION_UP.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setBackgroundColor(getResources().getColor(R.color.home_button_backColor_highlight));
                        break;

                    case MotionEvent.ACTION_UP:
                        //Effect ends
                        button.setBackgroundColor(getResources().getColor(R.color.home_button_backColor));

                        // Resets the offset before each dialog opens so earlier choices do not
                        // carry over; the single "0" values are padded once a button changes them.
                        quickHours = "0";
                        quickMinutes = "0";

                        //Open Quick Alarm Page
                        showQuickAlarmDialog();
                        break;
                }

                return true;
            }
        });
    }

    private void bindAddAlarmButton(final Button button){
        // Same press-highlight pattern as the quick-alarm button; on release it opens
        // AddAlarmActivity with no extras, unlike row clicks, which pass an id.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        button.setBackgroundColor(getResources().getColor(R.color.home_button_backColor_highlight));
                        break;
                    case MotionEvent.ACTION_UP:
                        //Effect ends
                        button.setBackgroundColor(getResources().getColor(R.color.home_button_backColor));

                        openAddAlarm();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first and closes without showing the exit dialog.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            return;
        }

        // Depends on createExitDialog from onResume having built the dialog for this instance.
        final Dialog dialog = getExitDialog();
        final Button cancelButton = (Button) dialog.findViewById(R.id.exit_cancel);
        final Button okButton = (Button) dialog.findViewById(R.id.exit_ok);

        // Listeners are set again on every back press, replacing the previous ones on the same
        // buttons.
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    //Set the button's appearance
                    cancelButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //Reset button's appearance
                    cancelButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                    // Cancel only dismisses; the dialog object is kept for the next back press.
                    dialog.dismiss();
                }

                return true;
            }
        });
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    //Set the button's appearance
                    okButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                }else if (event.getAction() == MotionEvent.ACTION_UP) {
                    //Reset button's appearance
                    okButton.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                    MainActivity.this.finish();
                    // System.exit ends the whole process right after finish, so nothing further in
                    // the app runs.
                    System.exit(0);
                }

                return true;
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar share action opens the same dialog as the drawer's share item.
        if (item.getItemId() == R.id.action_share) {
            showShareDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home is already this screen, so nothing is launched; the drawer still closes below.
        if(id == R.id.nav_home){

        }else if (id == R.id.nav_upgrade) {
            startActivity(new Intent(this,
                    SettingsActivity.class));
        }  else if (id == R.id.nav_feedback) {
            startActivity(new Intent(this,
                    FeedbackActivity.class));
        } else if (id == R.id.nav_share) {
            showShareDialog();
        } else if (id == R.id.nav_other_apps) {
            // Leaving for the store counts toward the interstitial counter, like rating and
            // sharing.
            DeviceUtils.interstitialCounter ++;
            startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.play_store_url))));
        } else if (id == R.id.nav_faq) {
            startActivity(new Intent(this,
                    FAQActivity.class));
        } else if (id == R.id.nav_caution) {
            // Clearing the preference lets showProtectedAppsDialog prompt again even after the
            // user dismissed it earlier.
            SharedPreferences.Editor preferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE).edit();
            preferences.putBoolean("skipProtectedAppsMessage", false);
            preferences.apply();
            showProtectedAppsDialog();
        } else if (id == R.id.nav_rate) {
            DeviceUtils.interstitialCounter ++;
            final String appPackageName = getPackageName();
            try {
                // The market: URI needs an installed store app; when no activity handles it,
                // ActivityNotFoundException falls back to the web page for the same package.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (id == R.id.nav_about_us) {
            startActivity(new Intent(this,
                    AboutUsActivity.class));
        }

        // Every choice ends here: the drawer closes and true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    private void showShareDialog(){
        // Row order must match which in onClick: index 0 is Facebook, index 1 is any other app.
        String[] texts = new String[2];
        texts[0] = "Facebook";
        texts[1] = "Other Apps";

        Integer[] imageIds = new Integer[2];
        imageIds[0] = R.drawable.facebook_icon;
        imageIds[1] = R.drawable.menu_share_small;

        IconListAdapter adapter = new IconListAdapter(currentContext, texts, imageIds);


        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                .setTitle("Share Using")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Picking either row counts toward the interstitial counter.
                        DeviceUtils.interstitialCounter ++;

                        if(which == 0){
                            //FACEBOOK
                            String packageName = MainActivity.this.getResources().getString(R.string.app_url);

                            //Verifying if facebook exists. If FB exists then open FB otherwise in Browser.

                            boolean facebookAppFound = false;

                            // A plain-text send carrying the app_url string, used both to find a
                            // Facebook handler and, if one is found, to share.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, packageName);

                            // Lists every activity that accepts this send and pins the intent to
                            // the first whose package starts with com.facebook.katana.
                            List<ResolveInfo> matches = MainActivity.this.getPackageManager().queryIntentActivities(shareIntent, 0);

                            for (ResolveInfo info : matches) {
                                if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                                    shareIntent.setPackage(info.activityInfo.packageName);
                                    facebookAppFound = true;
                                    break;
                                }
                            }

                            // With no such handler, the link opens Facebook's web sharer in a
                            // browser instead, with the app_url string appended after u=.
                            if (!facebookAppFound) {
                                String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + packageName;
                                shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

                            }

                            startActivity(shareIntent);
                        }else if( which == 1){
                            String packageName = MainActivity.this.getResources().getString(R.string.app_url);
                            //share this application with others
                            String shareMessage = ("Hi, \n\nLet me share with you a great Alarm app \"Alarmo\" for android. " +
                                    "Its perfect way to wake up and get reminders. Try now\n") + packageName;

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                            // The chooser lets the user pick any app that accepts plain text, with
                            // the invitation text followed by app_url.
                            startActivity(Intent.createChooser(shareIntent, "Share using"));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();


        // Button colors are set in onShow because AlertDialog.getButton only returns the buttons
        // once the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog1) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getCurrentActivity(),R.color.orange));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getCurrentActivity(),R.color.orange));
            }
        });

        dialog.show();

    }


    @Override public void onDestroy(){

        AdsHelper.destroyAds();

        super.onDestroy();
    }


    private void refreshAlarms(){
        // Reloads from storage and installs a new AlarmAdapter instead of updating the old one.
        // Unlike setupAlarmList it toggles both views, since the list can go from empty to filled
        // while this activity lives; re-binding replaces the same click listener.
        alarms = loadAlarms();
        //IF NO ALARM IS FOUND, DISPLAY A MESSAGE
        if(alarms.size()==0)
            showNoAlarms();
        else{
            ((ListView) findViewById(R.id.listView)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.tvNoAlarm)).setVisibility(View.GONE);

            AlarmAdapter adapter = new AlarmAdapter(this,alarms);
            //Set adapter to list view and it to visible
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(adapter);
            bindAlarmClicks(listView);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Opens AddAlarmActivity with no extras.
     */
    public void openAddAlarm(){
        Intent intent = new Intent(this,
                AddAlarmActivity.class);
        startActivity(intent);
    }


    private void showQuickAlarmDialog(){
        // A new dialog every time; its reference goes into quickAlarmDialog so the button handlers
        // can reach it.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quick_alarm);

        quickAlarmDialog = dialog;
        // Vibrate is kept between dialogs, so a new dialog shows it.
        if (vibrateEnabled)
            ((ImageButton) dialog.findViewById(R.id.s_v)).setImageResource(R.drawable.vibration);

        //BIND PRESS EVENTS TO BUTTONS

        bindQuickOkButton((Button)dialog.findViewById(R.id.dialog_quick_ok));
        // The reset and sound buttons use the toggle binding; OK and the six minute buttons share
        // bindQuickOkButton, which tells them apart by view id.
        bindQuickToggleButton((ImageButton)dialog.findViewById(R.id.reset));
        bindQuickToggleButton((ImageButton) dialog.findViewById(R.id.s_v));
        bindQuickOkButton((Button)dialog.findViewById(R.id.one));
        bindQuickOkButton((Button)dialog.findViewById(R.id.five));
        bindQuickOkButton((Button)dialog.findViewById(R.id.ten));
        bindQuickOkButton((Button)dialog.findViewById(R.id.fifteen));
        bindQuickOkButton((Button)dialog.findViewById(R.id.thirty));
        bindQuickOkButton((Button)dialog.findViewById(R.id.sixty));


        //SHOWING THE DIALOG
        dialog.show();

        //ADDING ANALYTICS PIECE OF CODE
        tracker.setScreenName("Quick Alarm Screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    private void bindQuickToggleButton(final ImageButton button){
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        break;

                    case MotionEvent.ACTION_UP:

                        // The sound button flips vibrateEnabled by toggleCount parity; the other
                        // toggle button is reset, which zeroes the offset and its label.
                        if(v.getId() == R.id.s_v){
                            // E.g. toggleCount 1 turns vibration on and becomes 2; the next tap
                            // sees 2, turns it off and becomes 3.
                            if(toggleCount % 2 != 0){
                                vibrateEnabled = true;

                                button.setImageResource(R.drawable.vibration);
                            }else{
                                vibrateEnabled = false;
                                button.setImageResource(R.drawable.speaker);
                            }
                            toggleCount ++;
                        }else{
                            // Two-digit zeros so the label reads "+00:00".
                            quickHours = "00";
                            quickMinutes = "00";
                            ((TextView)quickAlarmDialog.findViewById(R.id.textView22)).setText("+" + quickHours + ":" + quickMinutes);
                        }

                        // Both toggle buttons return to the theme color on release.
                        button.setBackgroundColor(getResources().getColor(R.color.theme_color));
                        break;
                }

                return true;
            }
        });
    }

    private void bindQuickOkButton(final Button button){
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        // The OK button and the minute buttons use different pressed colors and
                        // restore different colors on release.
                        if(v.getId() == R.id.dialog_quick_ok){
                            button.setBackgroundColor(getResources().getColor(R.color.dark_theme_color));
                        }else{
                            button.setBackgroundColor(getResources().getColor(R.color.home_button_backColor_highlight));
                        }
                        break;

                    case MotionEvent.ACTION_UP:

                        if(v.getId() == R.id.dialog_quick_ok){
                            button.setBackgroundColor(getResources().getColor(R.color.theme_color));
                        }else{
                            button.setBackgroundColor(getResources().getColor(R.color.home_button_backColor));
                        }


                        if(v.getId() == R.id.dialog_quick_ok) {
                            // Schedules only when some offset was added: "+00:15" schedules, while
                            // "+00:00" just closes the dialog.
                            if (Integer.parseInt(quickHours) != 0 || Integer.parseInt(quickMinutes) != 0) {

                                scheduleQuickAlarm();



                                // A quick alarm counts toward the interstitial; if the new value
                                // is a multiple of three the ad shows and the counter steps past
                                // it, e.g. 5 becomes 6, shows the ad, then becomes 7.
                                DeviceUtils.interstitialCounter ++;

                                //showing interstitial
                                if(DeviceUtils.interstitialCounter % 3 == 0) {
                                    AdsHelper.showInterstitial();
                                    DeviceUtils.interstitialCounter ++;
                                }

                                quickHours = "0";
                                quickMinutes = "0";

                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Action")
                                        .setAction("QuickAlarmAdded")
                                        .build());

                            }
                            // Dismissed whether or not an alarm was scheduled.
                            quickAlarmDialog.dismiss();
                        }else{
                            //Code for minutes button
                            addQuickMinutes(v);
                        }
                        break;
                }

                return true;
            }
        });
    }

    private void addQuickMinutes(View v){
        // Each minute button adds a fixed amount; an id that matches none adds 0.
        int minutesvalue = 0;
        if(v.getId()== R.id.one){
            minutesvalue = 1;
        }else if(v.getId() == R.id.five){
            minutesvalue = 5;
        }else if(v.getId() == R.id.ten){
            minutesvalue = 10;
        }else if(v.getId() == R.id.fifteen){
            minutesvalue = 15;
        }else if(v.getId() == R.id.thirty){
            minutesvalue = 30;
        }else if(v.getId() == R.id.sixty){
            minutesvalue = 60;
        }

        // Adds to the current minutes; totalQuickMinutes keeps this raw sum before any carry.
        quickMinutes = (""+ (minutesvalue + Integer.parseInt(quickMinutes)));
        totalQuickMinutes = quickMinutes;


        // A sum of 60 or more carries one hour, and the absolute difference from 60 becomes the
        // minutes: 45 + 30 = 75, 60 − 75 = −15 → 15, hours 0 → 1, label "+01:15". Minutes are
        // below 60 before each press and the largest step is 60, so one carry suffices (59 + 60 =
        // 119 gives 59).
        if(Integer.parseInt(quickMinutes ) >= 60){
            int minutes = 60 - Integer.parseInt(quickMinutes);
            if(minutes <0) minutes = minutes * -1;

            quickHours = ""+(Integer.parseInt(quickHours)+1);
            quickMinutes = ""+minutes;
        }

        // Pads single digits for the label; the value stays numeric for Integer.parseInt.
        if(quickHours.length()==1) quickHours = "0"+ quickHours;
        if(quickMinutes.length()==1) quickMinutes = "0" + quickMinutes;

        ((TextView)quickAlarmDialog.findViewById(R.id.textView22)).setText("+" + quickHours + ":" + quickMinutes);
    }



    private void scheduleQuickAlarm(){
        //Opening the database
        AlarmDatabase db = new AlarmDatabase(this);

        //creating an alarm
        String[] values = new String[7];
        // Seven "0" strings passed to the Alarm constructor right after the time.
        values[0] = "0";
        values[1] = "0";
        values[2] = "0";
        values[3] = "0";
        values[4] = "0";
        values[5] = "0";
        values[6] = "0";

        String alarmType = "ringtone";
        String alarmsound = "";

        // With vibration chosen, the alarm is stored as "silent" rather than "ringtone".
        if(vibrateEnabled) alarmType ="silent";

        Log.d("this", "hellllllll!!! " + Settings.System.DEFAULT_RINGTONE_URI);

        // Concatenation stores the default ringtone URI's string form as the sound.
        alarmsound += Settings.System.DEFAULT_RINGTONE_URI;

        // Calendar.add carries overflow into the next day: at 23:50, an offset of 01:15 gives
        // 01:05, and the time string is "1:5" because its fields are not zero-padded.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE,Integer.parseInt(quickMinutes));
        calendar.add(Calendar.HOUR_OF_DAY,Integer.parseInt(quickHours));

        // Only hour and minute are stored; the date the offset may have rolled into is not part of
        // the string.
        String time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

        Alarm alarm = new Alarm("","",time,values[0],values[1],values[2],values[3],values[4],values[5],values[6],
                alarmsound,alarmType,"1","default","5","5","1","0","0","0");

        //INSERTING THE ALARM INTO DATABASE
        db.insertAlarm(alarm);

        Log.d("this", "_________________________________________");

        //RESCHEDULING THE ALARMS
        new NextAlarmResolver().updateUpcomingAlarm(this);
        // The label is redrawn after rescheduling so it reflects the new alarm.
        updateNextAlarmLabel();

        // Reloads the list so the new alarm appears at once.
        refreshAlarms();
    }

    /**
     * Static so onStart, onResume and scheduleQuickAlarm share one implementation; it writes
     * through the static nextAlarmView and reads the static alarms. When DeviceUtils.calendar is
     * null the label is hidden if there are no alarms and reads "No alarm scheduled" otherwise.
     */
    public static void updateNextAlarmLabel(){
        if (DeviceUtils.calendar != null) {

            String nextalarmdate ="";

            //Getting today time
            Calendar today = Calendar.getInstance();
            // Truncating to midnight makes the comparison below ignore the time of day.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            Date todayDate = today.getTime();


            //Getting the date of the next alarm
            Calendar nextAlarmDay = Calendar.getInstance();

            nextAlarmDay.set(Calendar.HOUR_OF_DAY, 0);
            nextAlarmDay.set(Calendar.MINUTE, 0);
            nextAlarmDay.set(Calendar.SECOND, 0);
            nextAlarmDay.set(Calendar.MILLISECOND, 0);

            //adding day month and year
            nextAlarmDay.set(Calendar.DAY_OF_MONTH, DeviceUtils.calendar.get(Calendar.DAY_OF_MONTH));
            nextAlarmDay.set(Calendar.MONTH,DeviceUtils.calendar.get(Calendar.MONTH));
            nextAlarmDay.set(Calendar.YEAR,DeviceUtils.calendar.get(Calendar.YEAR));

            Date nextAlarmDate = nextAlarmDay.getTime();

            // Equal midnights mean the alarm falls today.
            if(todayDate.equals(nextAlarmDate)){

                //today alarm
                nextalarmdate = "Today";

            }else {

               //appending 1 day with system's date object
               int tomorrowDay = today.get(Calendar.DAY_OF_MONTH) + 1;
               // Calendar is lenient by default, so day-of-month overflow rolls over: the 31st of
               // January plus one becomes the 1st of February.
               today.set(Calendar.DAY_OF_MONTH, tomorrowDay);


               Date tomorrowDate = today.getTime();

               if (tomorrowDate.equals(nextAlarmDate)) {

                 //tomorrow alarm
                 nextalarmdate = "Tomorrow";
               }else {
                 //alarm is further away than tomorrow
                 nextalarmdate = "";
                }
            }

            String nextalarmtimetext = "";

            if (nextalarmdate == "") {
                // Alarms beyond tomorrow show the weekday, e.g. "Next Alarm: Fri 07:30 AM"; today
                // and tomorrow show e.g. "Next Alarm: Tomorrow 07:30 AM". The format uses the
                // default locale.
                SimpleDateFormat writeFormat = new SimpleDateFormat("E hh:mm a");

                nextalarmtimetext = writeFormat.format(DeviceUtils.calendar.getTime());
                MainActivity.nextAlarmView.setVisibility(View.VISIBLE);
            }else {
                SimpleDateFormat writeFormat = new SimpleDateFormat("hh:mm a");

                String time = writeFormat.format(DeviceUtils.calendar.getTime());

                nextalarmtimetext = nextalarmdate + " " + time;
                MainActivity.nextAlarmView.setVisibility(View.VISIBLE);
            }


            MainActivity.nextAlarmView.setText("Next Alarm: " + nextalarmtimetext);
            // The label blinks once each time it is updated.
            MainActivity.nextAlarmView.startAnimation(createBlinkAnimation());

        } else {

            // An empty list hides the label entirely; a non-empty list with nothing scheduled
            // shows a message instead.
            if (alarms.size() == 0) {
                MainActivity.nextAlarmView.setVisibility(View.GONE);
            }else {
                MainActivity.nextAlarmView.setVisibility(View.VISIBLE);
                MainActivity.nextAlarmView.setText("No alarm scheduled");

                MainActivity.nextAlarmView.startAnimation(createBlinkAnimation());

            }

        }
    }

    public static Animation createBlinkAnimation(){
        // Fades from opaque to transparent in 300 ms, then the single reverse repeat fades back,
        // about 600 ms in total, ending fully visible.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);

        return  animation;
    }

    //START NOTIFICATION CODE

    private boolean checkPlayServices(){
        // Checked before any GCM call, since the registration needs Google Play Services.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // 0 means Google Play Services are available
        if(resultCode != 0){
            // A recoverable error leaves the activity running with registration skipped; any other
            // error finishes the activity, though the rest of onCreate still runs.
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)){

            }else{
                finish();
            }
            return false;
        }

        return true;
    }

    private void registerInBackground(){
        // doInBackground delegates to register on the worker thread; its message is not used
        // afterwards because onPostExecute is not overridden.
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                return register(objects);
            }
            protected String register(Object... objects){
                String message = "";
                try{
                    // gcm may still be null if this task runs before onCreate assigned it,
                    // so it is created on demand.
                    if(MainActivity.this.gcm == null){
                        MainActivity.this.gcm = GoogleCloudMessaging.getInstance(MainActivity.getCurrentActivity());
                    }

                    // gcm.register blocks on the network, which is why this runs in the task; an
                    // IOException becomes the error message and skips registerDevice.
                    MainActivity.this.registrationId = MainActivity.this.gcm.register(senderId);
                    message = "Device registered, registration ID=" + MainActivity.this.registrationId;

                    // Runs on the same worker thread, so the follow-up HTTP request also stays off
                    // the main thread.
                    registerDevice(getCurrentActivity(), MainActivity.this.registrationId);
                }catch(IOException e){
                    message = "Error :" + e.getMessage();
                }
                return message;
            }
        }.execute(null,null,null);

    }


    private void registerDevice(Context context, String registrationId){
        //Get APP Version

        String versionName = null;
        // Defaults used if the package lookup fails: versionName stays null and is written as
        // "null" into the JSON.
        int versionCode = 0;
        try {
            PackageInfo pInfo      = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName   = pInfo.versionName;
            versionCode   = pInfo.versionCode;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        String osVersion 			= android.os.Build.VERSION.RELEASE; //Android verion
        String device     			= DeviceUtils.getDeviceName();
        String appIdentifier = getResources().getString(R.string.app_registration_id);
        // Settings.Secure.ANDROID_ID is the value sent under the "imei" key.
        String imei   				= Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String language = Locale.getDefault().toString();

        //set user id
        DeviceUtils.userId = registrationId;

        //Add device / App -- API
        String url = "";
        try {
            // The JSON is built by string concatenation as
            // {"device":{"id","os","make","imei","language"},"app":{"identifier","version","versioncode","source"}},
            // then URL-encoded whole and appended to registration_url.
            String data = "{\"device\":" +
                    "{\"id\":\"" + registrationId + "\"," +
                    "\"os\":\"" + osVersion + "\"," +
                    "\"make\":\"" + device + "\"," +
                    "\"imei\":\"" + imei + "\"," +
                    "\"language\":\"" + language + "\"}," +
                    "\"app\":" +
                    "{\"identifier\":\"" + appIdentifier + "\"," +
                    "\"version\":\"" + versionName + "\"," +
                    "\"versioncode\":\"" + versionCode + "\"," +
                    "\"source\":\"" + DeviceUtils.source + "\"}" +
                    "}";
            Log.d("checking vesion", DeviceUtils.source);
            data = URLEncoder.encode(data, "utf-8");
            url = getResources().getString(R.string.registration_url) + data;

        }catch(UnsupportedEncodingException e){
            //utf-8 is always supported
            e.printStackTrace();
        }

        // Called from the registration task, so the blocking request runs on that worker thread.
        sendRequest(url);
    }

    //Gets the id for gcm registration
    private String getRegistrationId(Context context){
        final SharedPreferences p = getAppPreferences(context);
        // Returns the app_registration_id string resource rather than a stored GCM id.
        String id = getString(R.string.app_registration_id);

        if(id.equals("")){
            return "";
        }

        return id;
    }

    /**
     * Private preferences file named after this class.
     */
    private SharedPreferences getAppPreferences(Context context){
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Sends a blocking HTTP GET, so it must not run on the main thread; any failure, from network
     * to JSON parsing, is caught and logged with no toast.
     */
    public InputStream sendRequest(String fullurl){
        InputStream is = null;
        try {

            DefaultHttpClient  httpClient           = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(fullurl);

            //Get the source code
            String html  			= EntityUtils.toString(httpClient.execute(httpGet).getEntity());

            // The body must be JSON with an "options" object holding "ad_ratio" and a
            // "result_code" string; a missing key throws JSONException into the catch below.
            JSONObject json = new JSONObject(html);

            JSONObject jsonOptions = json.getJSONObject("options");
            String ad_ratio = jsonOptions.getString("ad_ratio");
            final String result_code = json.getString("result_code");

            // This runs on the registration AsyncTask's thread: the toast is shown on the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Both 200 and 403 count as success.
                    if(result_code.equalsIgnoreCase("200") || result_code.equalsIgnoreCase("403")){
                        Toast.makeText(getApplicationContext(), "Successfully Sent", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getApplicationContext(), "Sending failed ", Toast.LENGTH_SHORT).show();
                    }
                }
            });


        }catch(Exception e){
            Log.d("[GET REQUEST]", "Network exception", e);
        }
        return is;
    }

    //END NOTIFICATION CODE

    //ProtectedApps

    private void showProtectedAppsDialog() {
        // Preference file "ProtectedApps" holds the skipProtectedAppsMessage flag that this method
        // and nav_caution share.
        final SharedPreferences preferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        Intent startupManager = new Intent();
        // Explicit intent for Huawei's protected-apps screen; it resolves only where that system
        // component is installed.
        startupManager.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if(!isIntentResolvable(startupManager))
        {
            final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            MenuItem item = navigationView.getMenu().findItem(R.id.nav_caution);
            // Where the screen is missing, the caution menu entry is hidden so it cannot reopen
            // the prompt.
            item.setVisible(false);
        }
        // Prompts only while the flag is unset; the default false means a first run prompts.
        if (!preferences.getBoolean("skipProtectedAppsMessage", false)) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (isIntentResolvable(startupManager)) {

                final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialogStyle))
                        .setTitle("Important Note")
                        .setMessage(Html.fromHtml("<font color='#FFFFFF'>" + String.format("%s requires to be enabled in 'Protected Apps' and 'Startup Apps' to function properly.%n",
                                getString(R.string.app_name)) + "</font>"))
                        .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Either button stores skipFlag, so the dialog shows once until
                        // nav_caution clears the flag again.
                        editor.putBoolean("skipProtectedAppsMessage", skipFlag);
                        editor.apply();
                        openProtectedAppsSettings();
                    }


                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putBoolean("skipProtectedAppsMessage", skipFlag);
                        editor.apply();
                    }
                }).create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getCurrentActivity(),R.color.orange));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getCurrentActivity(),R.color.orange));
                    }
                });

                dialog.show();
            } else {
                // Devices without the screen set the flag at once, so later calls skip the prompt
                // branch.
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    private boolean isIntentResolvable(Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities in CATEGORY_DEFAULT, the ones a plain
        // startActivity could reach.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    private void openProtectedAppsSettings(){
        try{
            String intentCmd;
            // From API 17 the command adds "--user" with this user's serial from
            // getUserSerialNumber; earlier versions omit the option.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                intentCmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerialNumber();
            }
            else{
                intentCmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            // Launches the screen through a shell "am start" process rather than startActivity; an
            // IOException is ignored, so a failed launch is silent.
            Runtime.getRuntime().exec(intentCmd);
        }catch(IOException e){
            /* Do Nothing */
        }
    }

    private String getUserSerialNumber(){
        // Context.USER_SERVICE returns the UserManager; it is handled as a plain Object because
        // its methods are reached by reflection below.
        Object userManager = getSystemService(Context.USER_SERVICE);
        if(userManager == null){
            return "";
        }

        try{
            // Calls Process.myUserHandle and UserManager.getSerialNumberForUser by reflection;
            // both exist from API 17, and on older platforms NoSuchMethodException leads to "".
            Object myUserHandle = android.os.Process.class.getMethod("myUserHandle", (Class<?>[])null).invoke(android.os.Process.class, (Object[])null);
            Long userSerial = (Long)userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass()).invoke(userManager, myUserHandle);
            if(userSerial != null){
                return String.valueOf(userSerial);
            }
            else{
                return "";
            }
        }catch (NoSuchMethodException e){
        }catch(IllegalArgumentException e){
        }catch(InvocationTargetException e){
        }catch(IllegalAccessException e){
        }
        // Every caught reflection failure ends here with an empty serial.
        return "";
    }


}
