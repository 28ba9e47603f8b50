/*
 * Tests the app under Robolectric against the local BackendServer and pushes simulated as GCM
 * RECEIVE broadcasts. Each test drives the app, then runs the main looper so queued work finishes
 * before checking toasts, notifications and started activities. The private helpers each start,
 * push, press or wait in one step so the tests read as user actions. Tests that start MainActivity
 * own a BackendServer on the fixed PORT, and stopServer closes it so the next test can bind that
 * port again.
 */
package pk.renredor.alarmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import backend.BackendServer;
import pk.renredor.alarmo.activity.MainActivity;
import pk.renredor.alarmo.activity.WiseDialog;
import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.NotificationRedirectActivity;

/** Registration at start, push messages and WiseDialog. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The Play Store address the tests expect from an upgrade push, whether pressed from a
     * notification or a WiseDialog.
     */
    private static final String STORE = "market://details?id=pk.renredor.alarmo";

    private Application app;
    private NotificationManager notifications;
    private BackendServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A static field isn't reset by JUnit's new test instance, so it is cleared here before
        // every test.
        DeviceUtils.icon = null;
    }

    @After
    public void stopServer() {
        // server is null when a test started none or, like the refused-registration test, stopped
        // it itself.
        if (server != null) {
            server.stop();
        }
    }

    // ---- registration at start ----

    @Test
    public void startRegistersDeviceWithServerAndToastsAnswer() throws Exception {
        server = new BackendServer(BackendServer.PORT);
        startMainAndAwaitRegistration();

        assertEquals("Successfully Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.devices.size());
        JSONObject sent = server.devices.get(DeviceUtils.userId);
        // GoogleCloudMessaging.register returns "APA91" followed by a name-based UUID's hex, so
        // the device key has that prefix.
        assertTrue(DeviceUtils.userId.startsWith("APA91"));
        assertEquals("123456789012", sent.getJSONObject("app").getString("identifier"));
        assertEquals("1", sent.getJSONObject("app").getString("versioncode"));
        assertEquals("playstore", sent.getJSONObject("app").getString("source"));

        // the next start sends the same device again: the server answers 403, which also counts as sent
        startMainAndAwaitRegistration();
        // One toast per start, so two after the second start.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Successfully Sent", ShadowToast.getTextOfLatestToast());
        // devices is keyed by device id and put overwrites, so a repeat registration keeps one
        // entry while the server answers 403.
        assertEquals(1, server.devices.size());
    }

    @Test
    public void refusedRegistrationToastsFailureAndServerDownLeavesAppRunning() throws Exception {
        // an empty ANDROID_ID ("imei") makes the server answer 400
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        server = new BackendServer(BackendServer.PORT);
        startMainAndAwaitRegistration();
        // The expected text ends with a space, and assertEquals needs it exactly.
        assertEquals("Sending failed ", ShadowToast.getTextOfLatestToast());

        server.stop();
        server = null;
        MainActivity main = startMainAndAwaitRegistration();
        // With nothing listening on the port, the second start adds no toast, so the count stays
        // at the first one.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    // ---- push messages ----

    @Test
    public void messagePushNotifiesAndItsButtonOpensMainScreen() {
        // push takes key/value pairs: message, action, title and button text.
        push("message", "Wake up earlier", "action", "message", "title", "Tip", "button", "Open");

        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals("Tip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wake up earlier", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open", notification.actions[0].title.toString());

        Intent opened = pressAction(notification);
        // After its button is pressed, notification 3 is gone.
        assertNull(shadowOf(notifications).getNotification(3));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void linkPushShowsIconFromUrlAndItsButtonOpensLink() throws Exception {
        // Port 0 lets the system pick a free port; the line after reads the port it chose.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] png = png(6, 4);
        images.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        String address = "http://127.0.0.1:" + images.getAddress().getPort();
        Notification notification;
        try {
            push("message", "New sounds", "action", "link", "referencevalue", "http://example.com/sounds",
                    "button", "See", "icon", address + "/icon.png");
            // The icon loads in the background, so this polls instead of reading the notification
            // at once.
            notification = awaitNotification();

            // An icon that can't be fetched leaves the push without it.
            notifications.cancelAll();
            push("message", "New sounds", "action", "link", "referencevalue", "http://example.com/sounds",
                    "button", "See", "icon", address + "/missing.png");
            assertNull(awaitNotification().getLargeIcon());
        } finally {
            // Stopped in finally so the image server closes even when an assertion fails.
            images.stop(0);
        }

        // This push has no title, and the notification shows "Alarmo" instead.
        assertEquals("Alarmo", notification.extras.getString(Notification.EXTRA_TITLE));
        Bitmap icon = notification.getLargeIcon().getBitmap();
        // 6 by 4 matches png(6, 4), showing the bitmap was decoded from the served bytes.
        assertEquals(6, icon.getWidth());
        assertEquals(4, icon.getHeight());

        Intent opened = pressAction(notification);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/sounds", opened.getDataString());
    }

    @Test
    public void upgradeNotifiesOnlyAboveVersionCodeAndLinkNeedsItsUrl() {
        // versioncode is "1" (see the registration test), so an upgrade to "1" isn't newer; a link
        // push lacks referencevalue; the popup upgrade is also "1".
        push("message", "Update", "action", "upgrade", "referencevalue", "1", "button", "Get");
        push("message", "Read this", "action", "link", "button", "Go");
        push("message", "Update", "action", "upgrade", "referencevalue", "1", "ad_type", "popup");
        // None of the three posts a notification or starts an activity.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        // "2" is above versioncode 1, so this one notifies and its button opens the store.
        push("message", "Update", "action", "upgrade", "referencevalue", "2", "button", "Get");
        Intent opened = pressAction(shadowOf(notifications).getNotification(3));
        assertEquals(STORE, opened.getDataString());
    }

    // ---- popups and WiseDialog ----

    @Test
    public void popupPushOpensWiseDialogWhoseButtonCloses() {
        push("message", "Snooze is now longer", "action", "message", "ad_type", "popup", "title", "News",
                "button", "Got it");
        WiseDialog activity = openWiseDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertEquals("News", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Snooze is now longer", text(dialog, android.R.id.message));
        // A message popup hides the negative button and shows only the given button text.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Got it", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wiseDialogOpensLinkOrStoreAndCancelCloses() {
        // Each row holds the action, the referencevalue and the data the Ok button must open.
        String[][] cases = {
                {"link", "http://example.com/news", "http://example.com/news"},
                {"upgrade", "2", STORE}};
        for (String[] c : cases) {
            push("message", "Look", "action", c[0], "referencevalue", c[1], "ad_type", "popup");
            WiseDialog activity = openWiseDialog();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // No "button" extra is pushed, and the positive button reads "Ok".
            assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[2], shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(activity.isFinishing());

            // The first WiseDialog has finished, so a second push opens a new one to test the
            // cancel path.
            push("message", "Look", "action", c[0], "referencevalue", c[1], "ad_type", "popup");
            activity = openWiseDialog();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            click(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    // ---- helpers ----

    /** Starts the app's main screen and waits for its registration AsyncTask and the toast it posts. */
    private MainActivity startMainAndAwaitRegistration() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown runs
        // only after AsyncTasks queued before it, such as the registration begun in setup.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // onPostExecute and the toast are posted to the main looper, so it is run before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Delivers a push message as Google's delivery does: the RECEIVE broadcast with the given extras. */
    private void push(String... extras) {
        // Built like a GCM delivery: the RECEIVE action with the app's package name as category.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras go in pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        // Runs the receiver and whatever it posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the notification's button and runs NotificationRedirectActivity; returns what it opened. */
    private Intent pressAction(Notification notification) {
        try {
            // send() throws a checked exception, rethrown here as an assertion failure.
            notification.actions[0].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The button's PendingIntent starts an activity, taken from the app's queue of started
        // ones and then run.
        Intent redirect = shadowOf(app).getNextStartedActivity();
        NotificationRedirectActivity activity =
                Robolectric.buildActivity(NotificationRedirectActivity.class, redirect).create().get();
        // The redirect activity finishes right after passing on its target.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the push that loads its icon in the background. */
    private Notification awaitNotification() throws InterruptedException {
        // At most 200 tries of 50 ms, about 10 seconds, idling the looper each time so work posted
        // from the background runs.
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(3) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shadowOf(notifications).getNotification(3));
        return shadowOf(notifications).getNotification(3);
    }

    private WiseDialog openWiseDialog() {
        // Takes the activity the popup push started and checks it is WiseDialog before building
        // it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WiseDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WiseDialog.class, intent).setup().get();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the click's results, such as finish or startActivity, take effect before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // findViewById returns null when the dialog has no view with that id, so the test fails
        // here instead of with a NullPointerException.
        assertNotNull(view);
        return view.getText().toString();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO encodes an all-black RGB image of the given size as PNG, which the image server
        // returns for /icon.png.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
