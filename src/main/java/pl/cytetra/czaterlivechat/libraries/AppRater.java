/*
 * Launches are counted in a private preferences file. From the third counted launch on, every
 * launch shows the rating dialog until the positive or negative button sets dontShowAgain. The
 * positive button sets the flag and opens a market details link for the app's own package, the
 * negative button only sets the flag, and the neutral one stores nothing.
 */
package pl.cytetra.czaterlivechat.libraries;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import pl.cytetra.czaterlivechat.R;

/**
 * Asks the user to rate the app once it has been launched a few times.
 */
public class AppRater {

    /**
     * Launches 1 and 2 return early; launch 3 and every later one prompt, because the count keeps
     * growing.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static void applicationLaunched(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("appRater", Activity.MODE_PRIVATE);
        // Once the flag is set, the method returns before counting, so the count stops at its last
        // value.
        if (prefs.getBoolean("dontShowAgain", false)) {
            return;
        }
        long launchCount = prefs.getLong("launchCount", 0) + 1;
        // apply writes in the background but updates the in-memory value at once, so the next read
        // sees the new count.
        prefs.edit().putLong("launchCount", launchCount).apply();
        if (launchCount < LAUNCHES_UNTIL_PROMPT) {
            return;
        }

        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontShowAgain", true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("dontShowAgain", true).apply();
                    }
                })
                .show();
    }
}
