/*
 * Turns an incoming push broadcast into either a popup dialog or a system notification. onReceive
 * copies the payload extras into fields and, when an icon URI is present, loads it asynchronously
 * with Universal Image Loader. The load listener then calls showPush, which reads those same
 * fields, so the fields carry the payload across the wait. showPush routes on action ("message",
 * "link" or "upgrade") and on ad_type (popup or anything else). Dialog paths start WiseDialog and
 * pass the bitmap through the static DeviceUtils.icon. Notification paths go through
 * buildNotification and post under id 3, so each new push replaces the one before. Upgrade pushes
 * appear only when referencevalue, read as an integer, is above the installed versionCode.
 */
package pk.renredor.alarmo.library.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.activity.MainActivity;
import pk.renredor.alarmo.activity.WiseDialog;
import pk.renredor.alarmo.library.DeviceUtils;
import pk.renredor.alarmo.library.NotificationRedirectActivity;

public class PushNotificationReceiver extends WakefulBroadcastReceiver {

    /**
     * Filled in onReceive from the extras keys message, action, referencevalue, title, button,
     * ad_type and icon. A missing key leaves its field null, which showPush and buildNotification
     * treat as absent.
     */
    String message, action, referenceValue, title, button, adType, icon;
    /**
     * Built only when an icon is present, and used for that icon's load.
     */
    DisplayImageOptions imageOptions;
    /**
     * Kept so the image listener and buildNotification, which take no context of their own, can
     * reach it.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        this.context = context;

        // An empty extras bundle shows nothing and leaves the fields as they were.
        if (!bundle.isEmpty()) {
            message = bundle.getString("message");
            action = bundle.getString("action");
            referenceValue = bundle.getString("referencevalue");
            title = bundle.getString("title");
            button = bundle.getString("button");
            adType = bundle.getString("ad_type");
            icon = bundle.getString("icon");

            // The icon string is a URI handed to ImageLoader.loadImage.
            if (icon != null) {
                // Caches the fetched icon in memory and on disk and uses scale type EXACTLY. It
                // decodes as RGB_565, two bytes per pixel instead of four, and adds a 300 ms
                // fade-in displayer.
                imageOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .cacheOnDisk(true)
                        .displayer(new FadeInBitmapDisplayer(300))
                        .build();

                // Both branches load the icon with this listener.
                SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        // The loaded bitmap becomes the notification's large icon or the dialog's
                        // icon.
                        showPush(PushNotificationReceiver.this.context, bitmap);
                    }

                    // Without the icon the push is still shown.
                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        showPush(PushNotificationReceiver.this.context, null);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        // A cancelled load is handled like a failure, so the push still appears,
                        // only without its icon.
                        showPush(PushNotificationReceiver.this.context, null);
                    }
                };

                // Both branches initialise the loader with the default configuration and then
                // start the load. loadImage returns at once, and showPush runs later from one of
                // the listener callbacks.
                if (ImageLoader.getInstance() == null) {
                    // setting up image loader
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

                    ImageLoader.getInstance().loadImage(icon, imageOptions, listener);

                } else {
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

                    ImageLoader.getInstance().loadImage(icon, imageOptions, listener);

                }
            } else {
                // With no icon, the push is shown synchronously inside onReceive.
                showPush(this.context, null);
            }
        }

    }

    /**
     * Routes on the fields set by onReceive and compares action and ad_type case-insensitively.
     * Nothing is shown when message or action is null, when action is none of the three known
     * values, or when a link or upgrade push lacks referencevalue. Example: action "Link" with
     * ad_type missing and referencevalue set goes to notifyLink, and the same push with ad_type
     * "POPUP" goes to showDialog. For "message", any ad_type other than popup, including none,
     * becomes a notification.
     */
    void showPush(Context context, Bitmap icon) {
        if (message != null && action != null) {
            if (action.equalsIgnoreCase("message")) { // set to dialog action
                if (adType != null && adType.equalsIgnoreCase("popup")) {
                    // show message in popup
                    showPopupDialog(message, action, this.context, title, button, icon);
                } else {
                    // set the message push
                    notifyMessage(message, this.context, title, button, action, icon);
                }
            } else if (action.equalsIgnoreCase("link")) { // if push type set to link
                // For link pushes, referencevalue is the URL to open.
                if (referenceValue != null) {
                    if (adType != null) {
                        if (adType.equalsIgnoreCase("popup")) {
                            // show dialog with link
                            showDialog(message, action, this.context, title, button, referenceValue, icon);
                        } else {
                            notifyLink(message, referenceValue, this.context, title, button, action, icon);
                        }
                    } else {
                        notifyLink(message, referenceValue, this.context, title, button, action, icon);
                    }
                }
            } else if (action.equalsIgnoreCase("upgrade")) { // if push type set to upgrade
                // For upgrade pushes, referencevalue is a version number. showDialog or
                // notifyUpgrade parses it with Integer.valueOf, which throws NumberFormatException
                // on a non-numeric value.
                if (referenceValue != null) {
                    if (adType != null) {
                        if (adType.equalsIgnoreCase("popup")) {
                            //show dialog with upgrade link
                            showDialog(message, action, this.context, title, button, referenceValue, icon);
                        } else {
                            notifyUpgrade(message, referenceValue, this.context, title, button, action, icon);
                        }
                    } else {
                        notifyUpgrade(message, referenceValue, this.context, title, button, action, icon);
                    }
                }
            }
        }
    }

    /**
     * The icon travels through the static DeviceUtils.icon rather than the intent, and WiseDialog
     * gets the action under the "link" key. An upgrade dialog opens only when the installed
     * versionCode is below url read as an integer, and its url extra is left empty. Example:
     * installed 12 with url "15" opens the dialog, while url "12" shows nothing. Any other action
     * passes url through unchanged.
     */
    private void showDialog(String message, String action, Context context, String title, String btnText, String url, Bitmap icon) {
        DeviceUtils.icon = icon;
        if (action.equalsIgnoreCase("upgrade")) {
            if (getVersionCode(context) < Integer.valueOf(url)) {
                Intent intent = new Intent(context, WiseDialog.class);
                // NEW_TASK is required to start an activity from a receiver's context;
                // BROUGHT_TO_FRONT is set alongside it.
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("source", "push");
                intent.putExtra("message", message);
                intent.putExtra("link", action);
                intent.putExtra("title", title);
                intent.putExtra("btnText", btnText);
                intent.putExtra("url", "");
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, WiseDialog.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("source", "push");
            intent.putExtra("message", message);
            intent.putExtra("link", action);
            intent.putExtra("title", title);
            intent.putExtra("btnText", btnText);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    /**
     * Launches WiseDialog the same way as the upgrade path in showDialog: message, title and
     * button text, an empty url, and the possibly null bitmap placed in DeviceUtils.icon.
     */
    private void showPopupDialog(String message, String action, Context context, String title, String btnText, Bitmap bitmap) {
        DeviceUtils.icon = bitmap;
        Intent intent = new Intent(context, WiseDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("source", "push");
        intent.putExtra("message", message);
        intent.putExtra("link", action);
        intent.putExtra("title", title);
        intent.putExtra("btnText", btnText);
        intent.putExtra("url", "");
        context.startActivity(intent);
    }


    /**
     * Tapping the notification body opens MainActivity. The action button, shown only when btnText
     * is set, goes to NotificationRedirectActivity with path "MainActivity" and notification id 3.
     * The push title becomes the content title, and "New Notification" becomes the ticker.
     */
    public void notifyMessage(String message, Context context, String title, String btnText, String action, Bitmap icon) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        Intent intent = new Intent(context, NotificationRedirectActivity.class);
        intent.putExtra("link", action);
        intent.putExtra("notificationId", 3);
        intent.putExtra("path", "MainActivity");
        // PendingIntents match without regard to extras, and with flags 0 an existing match is
        // returned unchanged. A request code taken from the clock, truncated from long to int,
        // keeps this one distinct so its extras are the current ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
        // Posting under the fixed id 3 replaces any earlier push notification still showing.
        notificationManager.notify(3, buildNotification(pendingIntent, contentIntent, "New Notification", title, message, icon, btnText));

    }

    /**
     * Builds one of eight notifications from three null checks. A non-null icon adds a large icon,
     * a null contentTitle falls back to "Alarmo", and a non-null btnText adds an action button
     * that fires contentIntent. Every variant shares pendingIntent as the tap target, the app's
     * small icon, title as ticker, when 0, auto-cancel, big-text style with contentText, and
     * default sound, vibration and lights.
     */
    public Notification buildNotification(PendingIntent pendingIntent, PendingIntent contentIntent, String title, String contentTitle, String contentText, Bitmap icon, String btnText) {

        // Uses the field context, so onReceive must have run on this instance first. A fresh
        // builder per call keeps settings from an earlier build out of this one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);

        // Example: icon null, contentTitle "Sale" and btnText "Open" take the outer no-icon
        // branch, then the titled side with a button. The result has title "Sale", one "Open"
        // action and no large icon.
        return (icon == null)
                ?
                (
                        (contentTitle == null)
                                ?
                                ((btnText == null)
                                        ? // set notification without btn
                                        builder
                                                .setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.alarm_32)
                                                .setTicker(title)
                                                .setWhen(0L)
                                                .setAutoCancel(true)
                                                .setContentTitle("Alarmo")
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                .setContentText(contentText)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .build()
                                        :
                                        // set noifications with button
                                        builder
                                                .setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.alarm_32)
                                                .setTicker(title)
                                                .setWhen(0L)
                                                .setAutoCancel(true)
                                                .setContentTitle("Alarmo")
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                .setContentText(contentText)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .addAction(R.drawable.notification_add_action_btn, btnText, contentIntent)
                                                .build())
                                :
                                // set content title with notification
                                ((btnText == null)
                                        ? // set notification without btn but with content tittle
                                        builder
                                                .setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.alarm_32)
                                                .setTicker(title)
                                                .setWhen(0L)
                                                .setAutoCancel(true)
                                                .setContentTitle(contentTitle)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                .setContentText(contentText)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .build()
                                        : // set notification with btn and content tittle
                                        builder
                                                .setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.alarm_32)
                                                .setTicker(title)
                                                .setWhen(0L)
                                                .setAutoCancel(true)
                                                .setContentTitle(contentTitle)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                .setContentText(contentText)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .addAction(R.drawable.notification_add_action_btn, btnText, contentIntent)
                                                .build())
                )
                :
                ( // include icon with notification
                        (contentTitle == null)
                                ?
                                (
                                        (btnText == null)
                                                ? // set notification without btn but with icon
                                                builder
                                                        .setContentIntent(pendingIntent)
                                                        .setSmallIcon(R.drawable.alarm_32)
                                                        .setTicker(title)
                                                        .setWhen(0L)
                                                        .setAutoCancel(true)
                                                        .setContentTitle("Alarmo")
                                                        .setLargeIcon(icon)
                                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                        .setContentText(contentText)
                                                        .setDefaults(Notification.DEFAULT_ALL)
                                                        .build()
                                                : // set notification with button and icon
                                                builder
                                                        .setContentIntent(pendingIntent)
                                                        .setSmallIcon(R.drawable.alarm_32)
                                                        .setTicker(title)
                                                        .setWhen(0L)
                                                        .setAutoCancel(true)
                                                        .setContentTitle("Alarmo")
                                                        .setLargeIcon(icon)
                                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                        .setContentText(contentText)
                                                        .setDefaults(Notification.DEFAULT_ALL)
                                                        .addAction(R.drawable.notification_add_action_btn, btnText, contentIntent)
                                                        .build()
                                )
                                :
                                ((btnText == null)
                                        ? // set notification without btn but with icon and content tittle
                                        builder
                                                .setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.alarm_32)
                                                .setTicker(title)
                                                .setWhen(0L)
                                                .setAutoCancel(true)
                                                .setContentTitle(contentTitle)
                                                .setLargeIcon(icon)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                .setContentText(contentText)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .build()
                                        : // set notification with btn and icon and content tittle
                                        builder
                                                .setContentIntent(pendingIntent)
                                                .setSmallIcon(R.drawable.alarm_32)
                                                .setTicker(title)
                                                .setWhen(0L)
                                                .setAutoCancel(true)
                                                .setContentTitle(contentTitle)
                                                .setLargeIcon(icon)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                                                .setContentText(contentText)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .addAction(R.drawable.notification_add_action_btn, btnText, contentIntent)
                                                .build())
                );

    }

    /**
     * Tapping the notification opens url with ACTION_VIEW in whatever app handles that URI. The
     * button goes to NotificationRedirectActivity with path "uriFire" and the url under "link".
     */
    public void notifyLink(String message, String url, Context context, String title, String btnText, String action, Bitmap icon) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
        Intent intent = new Intent(context, NotificationRedirectActivity.class);
        intent.putExtra("link", url);
        intent.putExtra("notificationId", 3);
        intent.putExtra("path", "uriFire");
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
        notificationManager.notify(3, buildNotification(pendingIntent, contentIntent, "New Notification", title, message, icon, btnText));

    }

    public void notifyUpgrade(String message, String url, Context context, String title, String btnText, String action, Bitmap icon) {

        if (getVersionCode(context) < Integer.valueOf(url)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())), 0);
            Intent intent = new Intent(context, NotificationRedirectActivity.class);
            intent.putExtra("link", action);
            intent.putExtra("notificationId", 3);
            intent.putExtra("path", "upgrade");
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
            notificationManager.notify(3, buildNotification(pendingIntent, contentIntent, "New Notification", title, message, icon, btnText));
        }
    }

    /**
     * Reads this package's own versionCode from PackageManager. NameNotFoundException is rethrown
     * as an unchecked RuntimeException, so callers handle no checked exception.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

    }

}
