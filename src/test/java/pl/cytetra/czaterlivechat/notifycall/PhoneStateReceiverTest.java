/*
 * Tests how the app records calls from phone-state broadcasts and sends finished ones to the site
 * exactly once. Broadcasts go through the application and are delivered by idling the main looper.
 * Call rows live in the app database, read through AppCallDao, and requests reaching a local
 * HttpServer are checked in order.
 */
package pl.cytetra.czaterlivechat.notifycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.cytetra.czaterlivechat.Host;
import pl.cytetra.czaterlivechat.database.AppCall;
import pl.cytetra.czaterlivechat.database.AppCallDao;
import pl.cytetra.czaterlivechat.database.AppDatabase;
import pl.cytetra.czaterlivechat.libraries.Utilities;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppCallDao calls = AppDatabase.getDatabase(app).appCallDao();

    @After
    public void tearDown() {
        Host.reset();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Broadcasts are delivered on the main looper, so it is idled before the caller checks the
        // database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callEndStoresDurationAndSendsEachCallOnce() throws Exception {
        HttpServer site = Host.serveSite();
        try {
            calls.insertCall("111", "10", new Date());
            // Ending the first call at once with 30 seconds leaves one ended, unsent row before
            // any phone state arrives.
            calls.updateEndCall(new Date(), 30);
            calls.insertCall("500600700", "77", new Date());
            phoneState(TelephonyManager.EXTRA_STATE_RINGING);
            // Ringing straight to idle, without off-hook, is an unanswered call, so row 77 stays
            // open and the count stays 1.
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            assertEquals(1, calls.getEndedUnsentCalls().size());

            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app);
            // Moving startCall back by 125000 ms makes the idle below measure 125 seconds, the
            // duration expected for 77.
            shared.edit().putLong("startCall", shared.getLong("startCall", 0) - 125000).commit();
            phoneState(TelephonyManager.EXTRA_STATE_IDLE);
            List<AppCall> ended = calls.getEndedUnsentCalls();
            assertEquals(Arrays.asList("10", "77"), Arrays.asList(ended.get(0).idDataset, ended.get(1).idDataset));
            assertEquals(Arrays.asList(30, 125), Arrays.asList(ended.get(0).duration, ended.get(1).duration));

            // Idling 10 seconds of looper time runs the delayed sending; the loop then waits up to
            // 50 × 100 ms = 5 s of real time for both rows to be marked sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            for (int i = 0; i < 50 && !calls.getEndedUnsentCalls().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(calls.getEndedUnsentCalls().isEmpty());
            // A further sync after both are sent must add no requests, so each call reaches the
            // site once.
            Utilities.syncCall(app);
            Thread.sleep(300);
            assertEquals(Arrays.asList("POST /push/callUpdate dataset=10&callDuration=30",
                    "POST /push/callUpdate dataset=77&callDuration=125"), Host.siteRequests);
        } finally {
            site.stop(0);
        }
    }
}
