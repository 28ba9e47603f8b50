package pk.renredor.alarmo.library;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the wake lock that turns the screen on for a ringing alarm.
 */
public class WakeLockManager {

    private static PowerManager.WakeLock wakeLock;

    /**
     * Acquires the lock once; later calls keep the lock already held.
     */
    public static void acquireWakeLock(Context context) {
        if (wakeLock != null) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP has no effect on a partial lock, so the screen needs a full one.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "alarmo:alarm");
        wakeLock.acquire();
    }

    /**
     * Does nothing when no lock is held, as when the popup was reopened after a reboot.
     */
    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
