package pk.renredor.alarmo.library;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

/**
 * Stand-in for the ad network, which is not included. It keeps what the screens loaded, showed
 * and paused, and shows nothing.
 */
public class AdsHelper {

    public static Activity bannerActivity;
    public static Activity interstitialActivity;
    public static Dialog adDialog;
    public static boolean bannerShown;
    public static boolean interstitialShown;
    public static boolean dialogAdShown;
    public static boolean paused;

    public static void loadBannerAd(Activity activity) {
        Log.d("this", "ads: banner loaded for " + activity);
        bannerActivity = activity;
        bannerShown = false;
    }

    public static void showBanner() {
        bannerShown = true;
    }

    public static void loadInterstitialAd(Activity activity) {
        Log.d("this", "ads: interstitial loaded for " + activity);
        interstitialActivity = activity;
        interstitialShown = false;
    }

    public static void showInterstitial() {
        interstitialShown = true;
    }

    public static void loadDialogAd(Dialog dialog) {
        adDialog = dialog;
        dialogAdShown = false;
    }

    public static void showDialogAd() {
        dialogAdShown = true;
    }

    public static void pauseAds() {
        paused = true;
    }

    public static void resumeAds() {
        paused = false;
    }

    /**
     * Drops the loaded ads and the screens they belong to.
     */
    public static void destroyAds() {
        bannerActivity = null;
        interstitialActivity = null;
        adDialog = null;
        bannerShown = false;
        interstitialShown = false;
        dialogAdShown = false;
    }
}
