/*
 * Collects feedback (a bug report or a feature request, a contact email, and consent to be
 * contacted) and uploads it as JSON, URL-encoded into a GET request. onClick checks connectivity
 * and the required fields, then starts a FeedbackTask. The task's background step saves the email
 * to shared preferences, builds the JSON and sends it, and sets submitSucceeded only when the
 * server answers result_code "200". onPostExecute reads that flag on the UI thread to show the
 * thanks message, while failures show toasts posted back to the UI thread. Ads and analytics
 * follow the activity lifecycle, and the static isNetworkAvailable is also used by FAQActivity.
 */
package pk.renredor.alarmo.activity;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.library.AdsHelper;
import pk.renredor.alarmo.library.AppController;
import pk.renredor.alarmo.library.DeviceUtils;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener{
	static String  statusText="";

	RadioButton featureRadio,reportRadio;
	EditText emailEdit, detailsEdit;
	CheckBox consentCheck;
	Button submitButton;
	ProgressDialog progressDialog;
	FeedbackTask feedbackTask;
	SharedPreferences prefs;
	/**
	 * Holds the last JSON body built by uploadFeedback, and sendToServer appends the server's
	 * result code to it.
	 */
	String requestBody;
	/**
	 * Written on the background thread by the task and read, then reset, in onPostExecute on the
	 * UI thread.
	 */
	boolean submitSucceeded = false;
	String lastError = "";
	String lastEmail = "";
	String lastDetails = "";
	String lastType = "";
	String lastTime = "";
	private Tracker analyticsTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		DeviceUtils.interstitialCounter++;

		// keep the keyboard hidden when the screen opens
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		analyticsTracker = ((AppController)getApplication()).getTracker();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		initViews();
		// uploadFeedback writes "emailFeedback" on every send, so the last email the user entered
		// is filled in again here.
		emailEdit.setText(prefs.getString("emailFeedback", ""));  //we will initialize and set email to emailid given by user earlier
		getSupportActionBar().setTitle(R.string.title_feedback_activity);
		getSupportActionBar().setIcon(R.drawable.feedback);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// lets the details field scroll inside its scrolling parent
		detailsEdit
        .setOnTouchListener(new View.OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Tells the parent views not to intercept touch events
                // (otherwise they cancel EditText scroll)
                if (v.getId() == R.id.eText) {
                    v.getParent()
                            .requestDisallowInterceptTouchEvent(true);
                    // Masking with ACTION_MASK removes the pointer-index bits, so multi-touch
                    // events still compare equal to the plain action constants.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        // Allows parent views to intercept touch events
                        v.getParent()
                                .requestDisallowInterceptTouchEvent(
                                        false);
                        break;
                    default:
						break;
                    }

                }
                return false;
            }
        });
		
		// Sets an empty result as soon as this activity opens
		Intent result = new Intent();
		result.putExtra("result", "");
		setResult(Activity.RESULT_OK, result);

		AdsHelper.loadBannerAd(FeedbackActivity.this);
		AdsHelper.showBanner();
	}

	@Override
	public void onPause() {
	    AdsHelper.pauseAds();
	    super.onPause();
	}
	
	/**
	 * Must run before onCreate uses emailEdit and detailsEdit. The dialog cannot be cancelled, so
	 * it stays up until onPostExecute dismisses it.
	 */
	private void initViews() {
		// initialize views
		featureRadio = (RadioButton) findViewById(R.id.radio_feature);
		reportRadio = (RadioButton) findViewById(R.id.radio_report);
		emailEdit = (EditText) findViewById(R.id.eTextEmail);
		detailsEdit = (EditText) findViewById(R.id.eText);
		consentCheck = (CheckBox) findViewById(R.id.checkBox1);
		submitButton = (Button) findViewById(R.id.bSubmit);
		submitButton.setOnClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.feedback_msg_sending_feedback));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	public void onClick(View v) {
		// The checks run in order: connectivity, then non-empty details, then non-empty email. The
		// first one that fails shows its own toast and nothing is sent. Any non-empty email text
		// passes.
		if (isNetworkAvailable(getApplicationContext())){
			if (!detailsEdit.getText().toString().equalsIgnoreCase("")){
				if((emailEdit.getText().toString().length()>0)){
										
					feedbackTask = new FeedbackTask();
					if (feedbackTask != null) {
						if (feedbackTask.getStatus() != AsyncTask.Status.RUNNING) { 
							// The arguments are strings in a fixed order: email, "true"/"false"
							// for a bug report, "true"/"false" for consent, then details.
							// uploadFeedback reads them by these indexes.
							feedbackTask.execute(new String[] { emailEdit.getText().toString(),
									reportRadio.isChecked()?"true":"false", consentCheck.isChecked()?"true":"false", detailsEdit.getText().toString() });
						} 
					}
				}
				else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_msg_email_error), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_msg_detail_error), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_msg_internet_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	   // Consuming the hardware menu key stops it from opening an options menu on this screen.
	   if (keyCode == KeyEvent.KEYCODE_MENU) {
	     return true;
	   } else {
	     return super.onKeyUp(keyCode, event);
	   }
	}
	
	 /**
	  * Returns true only when an active network exists and its type is Wi-Fi or mobile, so other
	  * types such as Ethernet give false. It reports an active connection, not that the server can
	  * be reached.
	  */
	 public static boolean isNetworkAvailable(Context context){
		    ConnectivityManager connectivity = (ConnectivityManager) context
		          .getSystemService(Context.CONNECTIVITY_SERVICE);
		      NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		      if(networkInfo != null){
		          if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
		          {
		              return true;
		          }
		          else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
		          {
		              return true;
		          }
		      }
		      return false;
		  }
	 
	/**
	 * An inner class, so the background work reads and writes the activity's fields (prefs,
	 * requestBody, submitSucceeded, progressDialog) directly.
	 */
	class FeedbackTask extends AsyncTask<String, String, Void>{

		@Override
		protected Void doInBackground(String... params) {
			return uploadFeedback(params);
		}
		
		/**
		 * Sends the GET request, parses the whole response body as JSON and reads "result_code".
		 * Only "200" sets success. Any exception, such as a network failure, a body that is not
		 * JSON or a missing key, shows the generic error toast. It always returns null.
		 */
		public InputStream sendToServer(String url){
			try {
				String responseString = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
				JSONObject jObject = new JSONObject(responseString);
				String result_code = jObject.getString("result_code");
				requestBody+= "   value response is" + result_code ;
				 if(result_code.equalsIgnoreCase("200")){
					 submitSucceeded = true;
		         }
				 else
		         {
		         	// Toasts must be shown from the UI thread, but this runs in doInBackground, so
		         	// it is posted with runOnUiThread.
		         	runOnUiThread(new Runnable() {
		         		public void run() {
		         			Toast.makeText(getApplicationContext(),getResources().getString(R.string.feedback_msg_error),Toast.LENGTH_LONG).show();
		         		}
		         	});
		         }
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
         			public void run() {
         				Toast.makeText(getApplicationContext(),getResources().getString(R.string.feedback_msg_error),Toast.LENGTH_LONG).show();
         			}
         		});
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Locking the orientation while uploading stops a rotation from recreating the
			// activity while the dialog and task still belong to this instance. onPostExecute
			// unlocks it again.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (submitSucceeded){
				submitSucceeded = false;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_msg_thanks), Toast.LENGTH_LONG).show();
			} 
			progressDialog.dismiss();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		protected Void uploadFeedback(String... params){
			try{
				//setting email id obtained from user in SharedPreferences
				String email = params[0];
				// The email is saved before sending, so it is kept even if the upload fails.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("emailFeedback",email);  
				editor.apply();
				
				//setting type as bug or feature as per radiobutton selected
				String type = params[1]=="true" ? "bug" : "feature";
				String consent = (params[2]=="true" ? "1" : "0");
				// Local device time, formatted as year-month-day and 24-hour
				// hours:minutes:seconds.
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				String details = params[3];
				String versionName="";
				
				PackageInfo pInfo=null;
				try {
					pInfo= getPackageManager().getPackageInfo(getPackageName(), 0);
					versionName = pInfo.versionName;
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				String registration_id = getResources().getString(R.string.app_registration_id);
				// the device's Android ID, sent in the "imei" field
				String android_id = Settings.Secure.getString(getContentResolver(),  Settings.Secure.ANDROID_ID);
				
				String url = "";
				try {
					// Newlines become "+" and are then percent-encoded inside the JSON, and the
					// whole JSON is encoded again for the URL. For example, "a\nb" becomes "a+b",
					// then "a%2Bb" in the JSON, then "a%252Bb" in the URL.
					String formattedDetails = details.replaceAll("\n", "+");
					//JSON request that will be sent to server
					JSONObject deviceJson = new JSONObject();
					deviceJson.put("imei", String.valueOf(android_id));
					JSONObject appJson = new JSONObject();
					appJson.put("identifier", registration_id);
					appJson.put("source", String.valueOf(DeviceUtils.source));
					JSONObject feedbackJson = new JSONObject();
					feedbackJson.put("type", type);
					feedbackJson.put("details", URLEncoder.encode(formattedDetails, "utf-8"));
					feedbackJson.put("email", email);
					feedbackJson.put("can_contact", consent);
					feedbackJson.put("purchased", "0");
					feedbackJson.put("local_time", time);
					// The body has the shape {device:{imei}, app:{identifier, source},
					// feedback:{type, details, email, can_contact, purchased, local_time}}.
					JSONObject infoJson = new JSONObject();
					infoJson.put("device", deviceJson);
					infoJson.put("app", appJson);
					infoJson.put("feedback", feedbackJson);
					String sendInfo = infoJson.toString();
					requestBody = sendInfo;
					String encJson = URLEncoder.encode(sendInfo, "utf-8");	
					//forming url to send feedback to server with the JSON formed
					url = getResources().getString(R.string.feedback_url) + encJson;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// sendToServer handles its own errors, so the analytics event is sent after it
				// returns, whatever the server answered.
				sendToServer(url);	
				// Send event to GA
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("FeedbackNew").build());
			
			}catch (Exception e){
				// Any failure while building or sending, such as a missing resource or a null
				// argument, clears the success flag and shows the error toast.
				submitSucceeded = false;
				runOnUiThread(new Runnable() {
         			public void run() {
         				Toast.makeText(getApplicationContext(),getResources().getString(R.string.feedback_msg_error),Toast.LENGTH_LONG).show();
         			}
         		});
			}
			return null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsHelper.resumeAds();
		
		// Send track info to GA
		analyticsTracker.setScreenName("Feedback Screen");
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void onDestroy(){
		AdsHelper.destroyAds();
		super.onDestroy();
	}
}
