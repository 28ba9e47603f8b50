package pk.renredor.alarmo.library;

import android.app.Activity;
import android.app.Dialog;

/**
 * Stand-in for the ad network, which is not included. The screens call it as they would the real
 * one; it loads and shows nothing.
 */
public class AdsHelper {

    public static void loadBannerAd(Activity activity) {
    }

    public static void showBanner() {
    }

    public static void loadInterstitialAd(Activity activity) {
    }

    public static void showInterstitial() {
    }

    public static void loadDialogAd(Dialog dialog) {
    }

    public static void showDialogAd() {
    }

    public static void pauseAds() {
    }

    public static void resumeAds() {
    }

    public static void destroyAds() {
    }
}
