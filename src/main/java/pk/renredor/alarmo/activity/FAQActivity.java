/*
 * Shows a frequently-asked-questions web page inside a WebView when a Wi-Fi or mobile connection
 * is active, and an error layout instead when it is not. onCreate counts this screen in the shared
 * DeviceUtils interstitial counter, starts the banner ad and takes the analytics tracker from the
 * application. The lifecycle overrides then pause, resume and destroy the ads along with the
 * activity, and report screen views and start/stop events to Google Analytics. The menu's feedback
 * item opens FeedbackActivity.
 */
package pk.renredor.alarmo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.library.AdsHelper;
import pk.renredor.alarmo.library.AppController;
import pk.renredor.alarmo.library.DeviceUtils;

public class FAQActivity extends AppCompatActivity {
	
	private Tracker tracker;
	private Menu optionsMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		DeviceUtils.interstitialCounter++;
		
		// LOAD ADS
		AdsHelper.loadBannerAd(FAQActivity.this);
		AdsHelper.showBanner();
		
		// The tracker must be set here, because onResume uses it right after onCreate.
		tracker = ((AppController)getApplication()).getTracker();
		
		WebView wv = (WebView)findViewById(R.id.webview);
		RelativeLayout rlError = (RelativeLayout)findViewById(R.id.rlError);
		// Uses FeedbackActivity's static check, so only an active Wi-Fi or mobile network counts
		// as online.
		boolean internet = FeedbackActivity.isNetworkAvailable(getApplicationContext());
		if (internet) {
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new WebViewClient() {
				// Returning false keeps every link the user follows inside this WebView instead of
				// handing it to another app.
				public boolean shouldOverrideUrlLoading(WebView wv, String url)
				{
					return false;
				}
			});
			
			wv.loadUrl("https://apps.vendor.example/app/alarmo/faq/");
		} else {
			// No load is attempted when offline, and the page is not retried here if the
			// connection comes back later.
			wv.setVisibility(View.GONE);
			rlError.setVisibility(View.VISIBLE);
		}
		
		// set up the actionbar
		getSupportActionBar().setTitle(R.string.title_faq_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.alarm_default_dialog_icon);		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		optionsMenu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
        switch (item.getItemId()) {
        case R.id.feedback:
			Log.d("this", "yea here");
			Intent i = new Intent(this,	FeedbackActivity.class);
			startActivity(i);
			processed = true;
			break;
        // Any other item, including the Up arrow, first leaves the screen through onBackPressed
        // and then returns whatever the superclass reports for the item.
        default:
        	onBackPressed();
        	processed =  super.onOptionsItemSelected(item);
        	break;
        }
        return processed;
	}
	
	@Override
	public void onDestroy(){
		AdsHelper.destroyAds();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
	    AdsHelper.pauseAds();
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AdsHelper.resumeAds();
		
		// Send track info to GA
		tracker.setScreenName("FAQ Screen");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();	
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
}
