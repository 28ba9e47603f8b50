package pk.renredor.alarmo.library;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import pk.renredor.alarmo.activity.MainActivity;

/**
 * Target of a push notification's button: closes the notification, then opens what its "path"
 * extra names, "uriFire" the "link" extra, "upgrade" this app's store page, anything else
 * MainActivity.
 */
public class NotificationRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(intent.getIntExtra("notificationId", 0));

        String path = intent.getStringExtra("path");
        Log.d("this", "notification path " + path);
        if ("uriFire".equals(path)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("link"))));
        } else if ("upgrade".equals(path)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
