/*
 * Builds two AlertDialogs from static methods that keep no state. Each call shows a new dialog on
 * the given activity and returns at once; results come later through button callbacks. The rate
 * dialog records its answer in the passed SharedPreferences under the neverRate key.
 */
package app.norvirix.instadownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The delete confirmation and the rate-the-app dialogs.
 */
public final class ConfirmDialogHelper {

    public interface ConfirmListener {
        void onConfirm();
    }

    /** Asks before a delete; only Yes calls listener.onConfirm(). */
    public static void showConfirmDialog(Activity activity, final ConfirmListener listener) {
        // No, like dismissing the dialog, does nothing, so the listener never hears about a
        // cancel.
        new AlertDialog.Builder(activity)
                .setTitle("Delete")
                .setMessage("Do you want to delete this file?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /** Rate now opens the store page; rate now and never both stop the dialog for good. */
    public static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        // Later only dismisses the dialog and leaves neverRate unset.
        new AlertDialog.Builder(activity)
                .setTitle("Rate " + activity.getString(R.string.app_name))
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, before the store opens, so the flag is on
                        // disk even if the app is stopped afterwards.
                        prefs.edit().putBoolean("neverRate", true).commit();
                        // A market: link needs an installed store app; without one, startActivity
                        // throws ActivityNotFoundException and the store's web page opens instead.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("neverRate", true).commit();
                    }
                })
                .show();
    }
}
