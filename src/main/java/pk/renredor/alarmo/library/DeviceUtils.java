package pk.renredor.alarmo.library;

import android.graphics.Bitmap;
import android.os.Build;

import java.util.Calendar;

/**
 * State shared across the app's screens and receivers.
 */
public class DeviceUtils {

    /**
     * Counts the user's actions. Every third one shows an interstitial, so it starts at 1 to keep
     * the first launch free of it.
     */
    public static int interstitialCounter = 1;
    /**
     * "build" is the debugging build, which logs more and lists hidden snooze copies.
     */
    public static String buildType = "release";
    /**
     * Time of the next scheduled alarm, or null when none is scheduled.
     */
    public static Calendar calendar;
    /**
     * Icon of the last push message, shown in its dialog.
     */
    public static Bitmap icon;
    /**
     * Where the app was installed from, sent with the device registration and feedback.
     */
    public static String source = "playstore";
    /**
     * The push registration id of this device.
     */
    public static String userId;

    /**
     * Manufacturer and model with a capital first letter, e.g. "Samsung SM-G900F".
     */
    public static String getDeviceName() {
        String name = Build.MANUFACTURER + " " + Build.MODEL;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
