/*
 * Builds a themed AlertDialog from the intent when its source extra is push, using the btnText,
 * title, message, link and url extras. By link type, the positive button opens the app's store
 * listing (upgrade), just closes (message), or opens url in a viewer (any other type). Each of
 * those paths finishes the activity. A cancel button is added only for the upgrade and link types,
 * and both buttons are tinted orange once the dialog is on screen.
 */
package pk.renredor.alarmo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;

import pk.renredor.alarmo.R;
import pk.renredor.alarmo.library.DeviceUtils;

public class WiseDialog extends AppCompatActivity {

    /**
     * Static reference set to the latest instance in onCreate; the positive handler takes the
     * package name from it.
     */
    public static Context instance;
    String linkType;
    String message, title, buttonText, url;
    boolean isUpgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        buttonText = getIntent().getStringExtra("btnText");
        title = getIntent().getStringExtra("title");
        message = getIntent().getStringExtra("message");
        linkType = getIntent().getStringExtra("link");
        url = getIntent().getStringExtra("url");

        // Falls back to Ok when the extra is absent or empty.
        if (buttonText == null || buttonText.isEmpty()) {
            buttonText = "Ok";
        }

        if (getIntent().getStringExtra("source").equals("push")) {

            // The message is wrapped in a white font tag and parsed as HTML, so any markup in the
            // message extra is rendered rather than shown as text.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(WiseDialog.this, R.style.MyAlertDialogStyle)).setMessage(Html.fromHtml("<font color='#FFFFFF'>" + message + "</font>")).setTitle(title).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Recomputed on every click from linkType, matched ignoring case like the
                    // message and link checks below.
                    if (linkType.equalsIgnoreCase("upgrade"))
                        isUpgrade = true;
                    else
                        isUpgrade = false;

                    if (isUpgrade) {
                        // The market scheme URI, built from this app's package name, points at the
                        // app's store listing.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + instance.getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    } else if (linkType.equalsIgnoreCase("message")) {
                        finish();
                    } else {
                        // open web page
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        finish();

                    }
                }
            });

            // Only the upgrade and link types get a Cancel button, which just finishes the
            // activity.
            if (linkType.equalsIgnoreCase("upgrade") || linkType.equalsIgnoreCase("link")) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        finish();
                    }
                });
            }

            // Uses the static DeviceUtils bitmap as the dialog icon, but only when one has been
            // set.
            if (DeviceUtils.icon != null)
                builder.setIcon(new BitmapDrawable(getResources(), DeviceUtils.icon));


            final AlertDialog dialog = builder.create();
            // A dialog's buttons can be fetched only after it is shown, so the colours are applied
            // in onShow rather than right after create.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));

                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
                }
            });

            dialog.show();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putBoolean("", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
