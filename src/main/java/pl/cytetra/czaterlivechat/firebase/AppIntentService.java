/*
 * Turns start requests into in-app local broadcasts. Each incoming intent names its action in the
 * "intentName" extra. The service sends a LocalBroadcastManager broadcast with that same action
 * and copies the extras that action needs. For "broadcastObtainToken" it first makes sure a
 * messaging registration token is stored in default shared preferences under "userToken", fetching
 * one from Firebase when none is saved. It then sets "tokenDelayed" before broadcasting.
 * AppNotifications starts this service with that action whenever a new token arrives.
 */
package pl.cytetra.czaterlivechat.firebase;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class AppIntentService extends IntentService {

    private static final String TAG = AppIntentService.class.getSimpleName();

    /**
     * IntentService uses this name for its worker thread.
     */
    public AppIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService calls this on its worker thread, one intent at a time, and stops itself
        // once the queue is empty.
        manageApplicationIntents(intent);

    }

    private void manageApplicationIntents(Intent intent) {

        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);


        // The "intentName" extra must be present, because switching on a null String throws
        // NullPointerException. Names that match no case are ignored and nothing is broadcast.
        switch (intent.getStringExtra("intentName")) {

            case "broadcastObtainToken":

                String userToken = shared.getString("userToken", "");

                // A token is already saved, so receivers are told at once and no fetch is made.
                if (!userToken.equals("")) {
                    shared.edit().putBoolean("tokenDelayed", true).apply();
                    Intent lifesignIntent = new Intent("broadcastObtainToken");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(lifesignIntent);
                } else {
                    // Inside the anonymous listener, "this" would mean the listener, so the
                    // service is kept here to serve as the broadcast context.
                    final AppIntentService mContext = this;
                    // getToken is asynchronous and the listener runs later. If it fails, nothing
                    // is stored or broadcast, so receivers get no signal for this request.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }
                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    Log.d(TAG, "NEW_TOKEN" + token);
                                    // The token is written before the flag and before the
                                    // broadcast, so a receiver reading preferences after the
                                    // broadcast finds both values.
                                    shared.edit().putString("userToken", token).apply();
                                    shared.edit().putBoolean("tokenDelayed", true).apply();
                                    Intent lifesignIntent = new Intent("broadcastObtainToken");
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(lifesignIntent);

                                }
                            });

                    /* WAIT FOR TOKEN FROM FCM */
                }
                break;
            // Passes four extras through by name. Any that are absent go out as null values.
            case "broadcastFileUploaded":
                String type = intent.getStringExtra("typeMime");
                String conversationID = intent.getStringExtra("conversationID");
                String fileHash = intent.getStringExtra("targetHash");
                String additionalData = intent.getStringExtra("additional");
                Intent fileUploadedIntent = new Intent("broadcastFileUploaded");
                fileUploadedIntent.putExtra("typeMime", type);
                fileUploadedIntent.putExtra("conversationID", conversationID);
                fileUploadedIntent.putExtra("targetHash", fileHash);
                fileUploadedIntent.putExtra("additional", additionalData);
                LocalBroadcastManager.getInstance(this).sendBroadcast(fileUploadedIntent);
                break;

            case "broadcastCallDialog":
                Intent callDialogIntent = new Intent("broadcastCallDialog");
                // putExtras copies every extra of the incoming intent, including "intentName".
                callDialogIntent.putExtras(intent);
                LocalBroadcastManager.getInstance(this).sendBroadcast(callDialogIntent);
                break;

            case "broadcastNotificationLink":
                String url = intent.getStringExtra("notificationUrl");
                Intent urlIntent = new Intent("broadcastNotificationLink");
                urlIntent.putExtra("notificationUrl", url);
                LocalBroadcastManager.getInstance(this).sendBroadcast(urlIntent);
                break;

        }
    }
}
