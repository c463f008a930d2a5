/*
 * Robolectric tests drive CallingActivity through its three entry paths and both buttons. They
 * check the dial intent, the notification, finishing, and the row left in the calls table. Each
 * start posts notification 42 and passes that id, so an empty notification list proves it was
 * cancelled. Host.reset after each test closes and clears the shared database, so rows do not
 * carry over.
 */
package pl.cytetra.czaterlivechat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import pl.cytetra.czaterlivechat.Host;
import pl.cytetra.czaterlivechat.R;
import pl.cytetra.czaterlivechat.database.AppCallDao;
import pl.cytetra.czaterlivechat.database.AppDatabase;

@RunWith(RobolectricTestRunner.class)
public class CallingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() {
        Host.reset();
    }

    private CallingActivity start(Intent intent) {
        // Posted before the build because the shortcut paths cancel it inside onCreate.
        notifications.notify(42, new Notification());
        // setup drives the lifecycle through resume, so shortcut intents have already finished by
        // the time the activity is returned.
        return Robolectric.buildActivity(CallingActivity.class, intent.putExtra("idNotification", 42)).setup().get();
    }

    private Intent callRequest() {
        return new Intent(app, CallingActivity.class).putExtra("clientNumber", "500600700").putExtra("clientName", "Anna")
                .putExtra("clientEmail", "anna@example.com").putExtra("dialogYes", "Call").putExtra("dialogNo", "Reject")
                .putExtra("idDataset", "77");
    }

    @Test
    public void yesDialsRecordsTheCallAndCancelsTheNotification() {
        CallingActivity activity = start(callRequest());
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.callingName)).getText().toString());
        assertEquals("500600700", ((TextView) activity.findViewById(R.id.callingNumber)).getText().toString());
        assertEquals("anna@example.com", ((TextView) activity.findViewById(R.id.callingEmail)).getText().toString());
        Button yes = activity.findViewById(R.id.callingYes);
        assertEquals("Call", yes.getText().toString());
        assertEquals("Reject", ((Button) activity.findViewById(R.id.callingNo)).getText().toString());

        yes.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:500600700", dial.getDataString());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(activity.isFinishing());
        // The answered row has no end time yet. Ending it with updateEndCall is what makes it
        // appear in getEndedUnsentCalls, and its idDataset must match the extra.
        AppCallDao calls = AppDatabase.getDatabase(app).appCallDao();
        calls.updateEndCall(new Date(), 1);
        assertEquals("77", calls.getEndedUnsentCalls().get(0).idDataset);
    }

    @Test
    public void fastAnswerDialsAtOnceAndRejectOnlyCancels() {
        // No click is needed, because onCreate itself dials.
        CallingActivity answered = start(callRequest().putExtra("fastAnswer", true));
        assertEquals("tel:500600700", shadowOf(answered).getNextStartedActivity().getDataString());
        assertTrue(answered.isFinishing());

        // Only the flag is given; no client extras are required because the screen is never
        // filled.
        CallingActivity rejected = start(new Intent().putExtra("cancelNotification", true));
        assertEquals(0, shadowOf(notifications).size());
        // A null next activity shows that rejecting never opens the dialer.
        assertNull(shadowOf(rejected).getNextStartedActivity());
        assertTrue(rejected.isFinishing());

        // The interactive path again, this time left through the no button.
        rejected = start(callRequest());
        rejected.findViewById(R.id.callingNo).performClick();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(rejected).getNextStartedActivity());
        assertTrue(rejected.isFinishing());
    }
}
