package pl.cytetra.czaterlivechat;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.cytetra.czaterlivechat.activities.MainActivity;

/**
 * The start: launches MainActivity with the launcher intent, as the host would, and prints what
 * the app sent to its site. Not part of the test run: the README's start command runs it.
 * -Dsite=http://127.0.0.1:PORT points mainSite at this machine; -Dextras=key=value,... adds extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        String site = System.getProperty("site", "");
        if (!site.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("configurationLocaleLock", true).putString("mainSite", site).commit();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.runStartedServices();
        for (String sent : Host.sent(activity.findViewById(R.id.activity_main_webview))) {
            System.out.println("SENT " + sent);
        }
    }
}
