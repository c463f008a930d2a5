/*
 * Drives the app's messaging service under Robolectric by handing it data payloads directly, then
 * checks the notifications, sounds, stored preferences and requests that follow. Each push goes
 * through onMessageReceived, and its cAction value picks the case under test: message, appcall,
 * appcallcancel or confirmation, while onNewToken is tested on its own. Assertions read posted
 * notifications and the intents saved inside their PendingIntents through Robolectric shadows, so
 * the tests see what a tap or an action button would launch. Host.reset runs after every test.
 */
package pl.cytetra.czaterlivechat.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.cytetra.czaterlivechat.Host;
import pl.cytetra.czaterlivechat.R;
import pl.cytetra.czaterlivechat.activities.CallingActivity;
import pl.cytetra.czaterlivechat.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and created once per test method, since JUnit makes a new instance for each one; the
     * foreground test reads currentSound from this same object.
     */
    private final AppNotifications service = Robolectric.buildService(AppNotifications.class).create().get();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        Host.reset();
    }

    /**
     * Pairs the arguments as key, value, key, value, so push("cAction", "message", "nID", "1")
     * gives {cAction=message, nID=1}; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Gives back the Intent a PendingIntent was built from, which is what tapping the notification
     * or its action would start.
     */
    private Intent savedIntent(android.app.PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void newTokenIsStoredAndPostedByTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services the activity started during setup are run first, so the second run, after
        // onNewToken, is the one that makes the request checked below.
        Host.runStartedServices();

        service.onNewToken("fresh-token");
        // The token is stored under userToken in the default shared preferences by onNewToken
        // itself, before any service runs.
        assertEquals("fresh-token", PreferenceManager.getDefaultSharedPreferences(app).getString("userToken", ""));
        Host.runStartedServices();
        // Only the last recorded request is compared; it must carry the new token and the
        // deviceName preference, which is read back instead of being written out.
        List<String> sent = Host.sent(activity.findViewById(R.id.activity_main_webview));
        assertEquals("POST https://www.chater.biz/czater/token token=fresh-token&device="
                + PreferenceManager.getDefaultSharedPreferences(app).getString("deviceName", ""), sent.get(sent.size() - 1));
    }

    @Test
    public void messagesInBackgroundGiveNotificationsThatOpenTheirOwnUrls() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Reporting the app's own process as cached puts it in the background, where messages
        // become notifications instead of sounds.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));

        push("cAction", "message", "nID", "1", "nUrl", "/chat/1", "nTitle", "Anna", "nMsg", "Hello", "nSound", "whistle");
        // This push has no nSound, yet the channel sound checked below still ends with the whistle
        // id set by the first push.
        push("cAction", "message", "nID", "2", "nUrl", "/chat/2", "nTitle", "Jan", "nMsg", "Hi");

        // Notifications are looked up by their nID, so ids 1 and 2 give two separate notifications
        // instead of one replacing the other.
        Notification first = shadowOf(notifications).getNotification(1);
        assertEquals("Anna", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", first.extras.getString(Notification.EXTRA_TEXT));
        // The sound is read from the NEW_MESSAGE_NOTIFICATION channel, and its URI must end with
        // the raw resource id.
        assertTrue(notifications.getNotificationChannel("NEW_MESSAGE_NOTIFICATION").getSound().toString().endsWith("/" + R.raw.whistle));
        Intent opens = savedIntent(first.contentIntent);
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("notification", opens.getStringExtra("type"));
        assertEquals("/chat/1", opens.getStringExtra("notificationUrl"));
        // The second notification must open its own nUrl, so the two content intents don't share
        // extras.
        assertEquals("/chat/2", savedIntent(shadowOf(notifications).getNotification(2).contentIntent).getStringExtra("notificationUrl"));
    }

    @Test
    public void messageInForegroundPlaysThePresetAndANewOneReplacesIt() {
        // Every media source reports 5000 ms of length, so the first sound is still playing when
        // the second push arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        push("cAction", "message", "nType", "1", "nSound", "whistle");
        assertTrue(service.currentSound.isPlaying());
        assertEquals(R.raw.whistle, shadowOf(service.currentSound).getSourceResId());
        // The first player is kept so its state can be checked after it has been replaced.
        android.media.MediaPlayer whistle = service.currentSound;

        push("cAction", "message", "nType", "1", "nSound", "louder");
        // The replaced player must be released, reaching END, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(whistle).getState());
        assertTrue(service.currentSound.isPlaying());
        assertEquals(R.raw.louder, shadowOf(service.currentSound).getSourceResId());
        // In the foreground a message only plays a sound and posts no notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void callPushShowsAnswerAndRejectUnlessBusyOrWithoutNumber() throws Exception {
        // A call push with a number posts one notification whose actions are Answer at index 0 and
        // Reject at index 1.
        push("cAction", "appcall", "nNum", "500600700", "nName", "Anna", "nEmail", "a@b.pl", "nDataset", "77");

        Notification call = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.client_requested_call), call.extras.getString(Notification.EXTRA_TITLE));
        Intent answer = savedIntent(call.actions[0].actionIntent);
        assertEquals(CallingActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(answer.getBooleanExtra("fastAnswer", false));
        assertEquals("500600700", answer.getStringExtra("clientNumber"));
        assertEquals("77", answer.getStringExtra("idDataset"));
        Intent reject = savedIntent(call.actions[1].actionIntent);
        assertEquals(CallingActivity.class.getName(), reject.getComponent().getClassName());
        assertTrue(reject.getBooleanExtra("cancelNotification", false));
        // The defaults 0 and -1 differ, so this check fails if either action lacks idNotification,
        // and passes only when both carry the same id.
        assertEquals(answer.getIntExtra("idNotification", 0), reject.getIntExtra("idNotification", -1));
        // Tapping the body opens the call screen without fastAnswer, unlike the Answer action.
        assertFalse(savedIntent(call.contentIntent).getBooleanExtra("fastAnswer", false));

        Thread.sleep(1000);
        // A second call while the first notification is showing must leave the first one's content
        // intent and Reject intent as they were.
        push("cAction", "appcall", "nNum", "111222333");
        assertEquals("500600700", savedIntent(call.contentIntent).getStringExtra("clientNumber"));
        assertFalse(shadowOf(call.actions[1].actionIntent).isCanceled());

        notifications.cancelAll();
        // With no nNum, nothing is posted.
        push("cAction", "appcall", "nName", "Anna");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        // With the audio mode set to in-call, even a call with a number posts nothing; a size of 0
        // covers both pushes.
        push("cAction", "appcall", "nNum", "500600700");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void callCancelPushCancelsThatNotification() {
        push("cAction", "appcall", "nNum", "500600700");
        // The id is taken from the active notification instead of being assumed, and is sent back
        // as nID.
        int id = notifications.getActiveNotifications()[0].getId();

        push("cAction", "appcallcancel", "nID", String.valueOf(id));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void confirmationPushSendsStatusWithTheTokenOnlyWhenThereIsOne() throws Exception {
        // The local server is stopped in finally, so a failed assertion doesn't leave its port in
        // use for later tests.
        HttpServer site = Host.serveSite();
        try {
            push("cAction", "confirmation");
            // Without a stored userToken the confirmation push sends nothing.
            assertTrue(Host.siteRequests.isEmpty());

            // commit writes the token synchronously, so the next push reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("userToken", "tok123").commit();
            push("cAction", "confirmation");
            // The request line is compared as an exact string, trailing space included.
            assertEquals(Arrays.asList("GET /push/updateStatus/2/tok123 "), Host.siteRequests);
        } finally {
            site.stop(0);
        }
    }
}
