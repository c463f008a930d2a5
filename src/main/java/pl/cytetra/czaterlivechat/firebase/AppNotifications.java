/*
 * Receives Firebase data messages and turns them into actions on the device. onMessageReceived
 * reads the "cAction" key and dispatches on it. "appcall" posts a call notification whose actions
 * open CallingActivity. "appcallcancel" removes a notification by id. "confirmation" reports a
 * status over HTTP. "message" either posts a notification when the app is in the background or
 * plays a sound in the foreground. New tokens are saved under "userToken" in default shared
 * preferences and announced through AppIntentService. The currentSound field keeps the in-app
 * MediaPlayer between messages so each new sound can stop the last one.
 */
package pl.cytetra.czaterlivechat.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import pl.cytetra.czaterlivechat.R;
import pl.cytetra.czaterlivechat.activities.CallingActivity;
import pl.cytetra.czaterlivechat.activities.MainActivity;
import pl.cytetra.czaterlivechat.libraries.Utilities;

public class AppNotifications extends FirebaseMessagingService {

    private static final String TAG = AppNotifications.class.getSimpleName();
    /**
     * On Android 8+ the system keeps a channel's sound, vibration and importance from the first
     * time it is created. Recreating it with the same id does not change them, so only a new id
     * applies new settings.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "NEW_MESSAGE_NOTIFICATION";
    private static final String CALL_NOTIFICATION_CHANNEL_ID = "NEW_CALL_NOTIFICATION_V5";
    /**
     * Used only by playSound.
     */
    private Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    /**
     * Null until playCustomSound first runs. It then holds the last player created, or null if
     * creation failed.
     */
    MediaPlayer currentSound = null;

    public AppNotifications() {

    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        Log.d("NEW_TOKEN", token);

            /* SAVE TOKEN */
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored token is read later by AppIntentService, by sendLifeSignConfirmation and by
        // the "appcall" branch.
        shared.edit().putString("userToken", token).apply();

            /* INTENT FOR SENDING UPDATES TO MAIN ACTIVITY THROUGH INTENTSERVICE */
        Intent intentApp = new Intent(this, AppIntentService.class);
        intentApp.putExtra("intentName", "broadcastObtainToken");
        // Only the action name is passed, because AppIntentService reads the token back from
        // preferences.
        startService(intentApp);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        Log.d(TAG, "GOT NOTIFICATION");

        String action = "";
        Map<String, String> data = message.getData();

        // Messages with an empty data map are ignored, even if they carry a notification payload.
        if (message.getData().size() > 0) {

            // Missing or unrecognised "cAction" values fall through every case and do nothing.
            if (data.get("cAction") != null)
                action = data.get("cAction").toString();

            if (!action.equals("")) {
                switch (action) {
                    case "appcallcancel":
                        int callNotifyID = 0;

                        // Defaults to 0 when "nID" is absent. A non-numeric value makes parseInt
                        // throw. To remove a call notification, this must equal the seconds
                        // timestamp that showCallNotification used as its id.
                        if (data.get("nID") != null)
                            callNotifyID = Integer.parseInt(data.get("nID").toString());

                        NotificationManager notificationManager =
                                (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
                        notificationManager.cancel(callNotifyID);

                        break;
                    case "appcall":

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String token = sharedPreferences.getString("userToken", "");

                        String number = "";
                        String name = "";
                        String email = "";
                        String title = "";
                        String idDataset = "";
                        String callingMessageConfirm = "";
                        String callingMessageCancel = "";

                        // Each field stays "" when its key is missing.
                        if (data.get("nNum") != null)
                            number = data.get("nNum").toString();
                        if (data.get("nName") != null)
                            name = data.get("nName").toString();

                        if (data.get("nEmail") != null)
                            email = data.get("nEmail").toString();

                        if (data.get("nTitle") != null)
                            title = data.get("nTitle").toString();

                        if (data.get("nDataset") != null)
                            idDataset = data.get("nDataset").toString();

                        if (data.get("nConfirm") != null)
                            callingMessageConfirm = data.get("nConfirm").toString();

                        if (data.get("nCancel") != null)
                            callingMessageCancel = data.get("nCancel").toString();

                        // A busy phone is checked before the number, and either check returns from
                        // onMessageReceived without posting anything.
                        if (isCallActive(getApplicationContext())) {
                            Log.d(TAG, "CANNOT CALL. PHONE IS BUSY");
                            return;
                        }

                        if (number.equals("")) {
                            return;
                        }

                        // Only the number, name, email and dataset id reach the intents. The title
                        // and button labels are taken from string resources inside
                        // showCallNotification.
                        showCallNotification(title, number, name, email, callingMessageConfirm, callingMessageCancel, idDataset);

                        break;
                    case "confirmation":
                        sendLifeSignConfirmation();
                        break;
                    case "message":

                        Log.d(TAG, "NOTIFICATION - TYPE: MESSAGE");

                        String notificationType = "";
                        String notificationURL = "";
                        String notificationTitle = "";
                        String notificationContent = "";
                        String notificationSound = "";
                        int notificationID = 0;

                        if (data.get("nType") != null)
                            notificationType = data.get("nType").toString();

                        Log.d(TAG, "NOTIFICATION - TYPE STRING:" + notificationType);

                        if (data.get("nSound") != null)
                            notificationSound = data.get("nSound").toString();

                        Log.d(TAG, "NOTIFICATION - SOUND:" + notificationSound);

                        Log.d(TAG, "IS APP IN BG: " + String.valueOf(Utilities.isApplicationInBackground(getApplicationContext())));

                        // In the background a system notification is shown. In the foreground only
                        // a sound may play, and no notification is posted.
                        if (Utilities.isApplicationInBackground(getApplicationContext())) {

                            if (data.get("nUrl") != null)
                                notificationURL = data.get("nUrl").toString();

                            if (data.get("nTitle") != null)
                                notificationTitle = data.get("nTitle").toString();

                            if (data.get("nMsg") != null)
                                notificationContent = data.get("nMsg").toString();

                            // Defaults to 0. A message with the same id replaces the notification
                            // already showing under it.
                            if (data.get("nID") != null)
                                notificationID = Integer.parseInt(data.get("nID").toString());

                            Log.d(TAG, "SHOWING NOTIFICATIOn");


                            // A null intent makes showNotification build its default MainActivity
                            // intent carrying the URL.
                            showNotification(notificationTitle, notificationContent, notificationID, notificationSound, notificationURL, null);
                        } else {
                            // In the foreground only "nType" equal to "1" plays a sound. Any other
                            // type does nothing.
                            if (notificationType.equals("1")) {
                                /* PLAY SOUND */
                                playCustomSound(notificationSound);
                            }


                        }
                        break;
                }

            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void showNotification(String mTitle, String notificationText, int notifyID, String sound, String notificationUrl, Intent cIntent) {
        Log.d(TAG, "Preparing notification");

        // Maps the preset to a raw resource. Unknown presets, "" and "ding-dong" all reach the
        // default and use ding_dong; for example "whistle" gives R.raw.whistle.
        int soundId;
        switch (sound) {
            case "louder":
                soundId = R.raw.louder;
                break;
            case "loud":
                soundId = R.raw.loud;
                break;
            case "whistle":
                soundId = R.raw.whistle;
                break;
            case "message":
                soundId = R.raw.message;
                break;
            default:
                soundId = R.raw.ding_dong;
                break;
        }

        Log.d(TAG, "Sound Added");


        // The sound, light and priority set on the builder take effect only below Android 8. From
        // Android 8 the channel's settings apply.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppNotifications.this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(mTitle)
                .setContentText(notificationText)
                .setAutoCancel(true)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId), AudioManager.STREAM_NOTIFICATION)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        Log.d(TAG, "Builder done");

        Intent resultIntent = cIntent;

        Log.d(TAG, "NOTIFICATION URL " + notificationUrl);

        if (cIntent == null) {
            // NEW_TASK with CLEAR_TASK discards the app's existing task, so MainActivity starts
            // fresh with these extras.
            resultIntent = new Intent(getApplicationContext(), MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resultIntent.putExtra("type", "notification");
            resultIntent.putExtra("notificationUrl", notificationUrl);
        }

        Log.d(TAG, "Notifying");

        // Each notification's id is its request code, so FLAG_UPDATE_CURRENT only updates the
        // extras of a notification with the same id, and a tap opens that notification's URL.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        notifyID,
                        resultIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every notification, but once the channel exists on Android 8+ the
            // system keeps its original sound. A later soundId therefore changes the sound only on
            // older versions.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "message", NotificationManager.IMPORTANCE_HIGH);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId), audioAttributes);

            channel.setDescription("Channel description");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);

            // Starts at once, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            mNotificationManager.createNotificationChannel(channel);
            Log.d(TAG, "Channel Created");
        }
        mNotificationManager.notify(notifyID, mBuilder.build());

        Log.d(TAG, "Notified");

    }

    private void showCallNotification(String title, String number, String name, String email, String callConfirm, String callCancel, String idDataset) {

        // Every call notification uses the "louder" sound.
        Uri callerSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.louder);


        String notificationTitle = getResources().getString(R.string.client_requested_call);
        String callingMessageConfirm = getResources().getString(R.string.call_confirm);
        String callingMessageCancel = getResources().getString(R.string.call_cancel);

        // Whole seconds since the epoch, narrowed to int. For example, 1,700,000,000,123 ms gives
        // 1,700,000,000. The value becomes the notification id, the "idNotification" extra and the
        // data URI, so two calls in the same second share one notification.
        Long tsLong = System.currentTimeMillis() / 1000;
        int timestamp = tsLong.intValue();

        Intent resultIntent = new Intent(getApplicationContext(), CallingActivity.class);
        resultIntent.putExtra("type", "callapp");
        resultIntent.putExtra("clientNumber", number);
        resultIntent.putExtra("clientName", name);
        resultIntent.putExtra("clientEmail", email);
        resultIntent.putExtra("dialogYes", callingMessageConfirm);
        resultIntent.putExtra("dialogNo", callingMessageCancel);
        resultIntent.putExtra("idDataset", idDataset);
        // Passes the notification id on so CallingActivity receives it with the intent.
        resultIntent.putExtra("idNotification", timestamp);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setData(Uri.parse("callapp:" + timestamp));

        // This copies the extras and flags of resultIntent. The two PendingIntents need separate
        // request codes (113 and 114): extras do not make intents distinct, so one shared code
        // would make them the same PendingIntent. The data, this notification's id, keeps them apart
        // from those of another call notification.
        Intent answerIntent = new Intent(resultIntent);
        // Only this copy carries "fastAnswer", and the answer action sends it.
        answerIntent.putExtra("fastAnswer", true);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 113, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingAnswerIntent = PendingIntent.getActivity(this, 114, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cancelIntent = new Intent(getApplicationContext(), CallingActivity.class);
        cancelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cancelIntent.putExtra("idNotification", timestamp);
        cancelIntent.putExtra("cancelNotification", true);
        // The reject intent shares this call's data URI, so FLAG_CANCEL_CURRENT replaces only an
        // earlier reject intent for the same call, not those of other calls.
        cancelIntent.setData(resultIntent.getData());

        /* TO DO SPRAWDZENIE CZY FLAGA JEST TAKA SAMA JAK W ANSWER A ID TEŻ SAMO */
        PendingIntent pendingCancelIntent = PendingIntent.getActivity(getApplicationContext(), 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // With setOngoing the user cannot swipe the notification away. It goes away when tapped,
        // through setAutoCancel, or when cancelled by id.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppNotifications.this, CALL_NOTIFICATION_CHANNEL_ID)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentTitle(notificationTitle)
                .setContentText(number)
                .setAutoCancel(true)
                .setSound(callerSound);

        // Both branches add the same two buttons in the same order, answer then reject.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            NotificationCompat.Action answerCall =
                    new NotificationCompat.Action.Builder(
                            R.drawable.answer_call_button,
                            callingMessageConfirm,
                            pendingAnswerIntent
                    ).build();

            NotificationCompat.Action rejectCall =
                    new NotificationCompat.Action.Builder(
                            R.drawable.reject_call_button,
                            callingMessageCancel,
                            pendingCancelIntent
                    ).build();

            mBuilder.addAction(answerCall);
            mBuilder.addAction(rejectCall);


        } else {
            mBuilder.addAction(R.drawable.answer_call_button, callingMessageConfirm, pendingAnswerIntent);
            mBuilder.addAction(R.drawable.reject_call_button, callingMessageCancel, pendingCancelIntent);
        }

        mBuilder.setContentIntent(resultPendingIntent);
        // Lets the system launch CallingActivity directly as a full-screen call screen instead of
        // only showing the notification.
        mBuilder.setFullScreenIntent(resultPendingIntent, true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Either branch overwrites the PRIORITY_HIGH set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        } else {
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // As with the message channel, sound and importance are fixed when this channel is
            // first created on a device.
            NotificationChannel channel = new NotificationChannel(CALL_NOTIFICATION_CHANNEL_ID, "message", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(

                    callerSound,
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
            );
            channel.setDescription("Channel description");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
            Log.d(TAG, "Channel Created");
        }
        // Uses the same seconds value as the "idNotification" extra, so whoever holds that extra
        // can cancel this notification.
        mNotificationManager.notify(tsLong.intValue(), mBuilder.build());


    }

    /**
     * Plays the system default notification sound once. Any failure is caught and only its stack
     * trace printed.
     */
    private void playSound() {
        try {
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultRingtone);
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call stops and releases the previous player, playing or finished, then plays the
     * requested sound.
     */
    private void playCustomSound(String preset) {

        try {
            // Stops and frees the previous player so only one foreground sound plays at a time. If
            // it was already released elsewhere, stop throws, the catch prints the trace, and no
            // new sound plays.
            if (currentSound != null) {
                currentSound.stop();
                currentSound.release();
            }

            int soundId;
            // A two-step mapping: preset to index, then index to resource. For example "whistle"
            // gives 4, which gives R.raw.whistle, while an unknown preset gives -1 and falls to
            // ding_dong.
            switch (preset) {
                case "louder":
                    soundId = 1;
                    break;
                case "loud":
                    soundId = 0;
                    break;
                case "whistle":
                    soundId = 4;
                    break;
                case "message":
                    soundId = 2;
                    break;
                case "ding-dong":
                    soundId = 3;
                    break;
                default:
                    soundId = -1;
                    break;
            }

            switch (soundId) {
                case 0:
                    currentSound = MediaPlayer.create(this, R.raw.loud);
                    break;
                case 1:
                    currentSound = MediaPlayer.create(this, R.raw.louder);
                    break;
                case 2:
                    currentSound = MediaPlayer.create(this, R.raw.message);
                    break;
                case 3:
                    currentSound = MediaPlayer.create(this, R.raw.ding_dong);
                    break;
                case 4:
                    currentSound = MediaPlayer.create(this, R.raw.whistle);
                    break;
                default:
                    currentSound = MediaPlayer.create(this, R.raw.ding_dong);
                    break;
            }
            // MediaPlayer.create returns null when it cannot prepare the sound. start then throws,
            // the catch prints the trace, and currentSound stays null.
            currentSound.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the current player and clears the field so the next playCustomSound skips stop and
     * release. With no player, release throws inside the try and only the trace is printed.
     */
    private void stopCustomSound(String preset) {
        try {
            currentSound.release();
            currentSound = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isCallActive(Context context)
    {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Counts a regular call, a VoIP or communication session, or a ringing phone as busy.
        if(manager.getMode()== AudioManager.MODE_IN_CALL || manager.getMode() == AudioManager.MODE_IN_COMMUNICATION  || manager.getMode() == AudioManager.MODE_RINGTONE)
        {
            return true;
        }
        return false;
    }

    private void sendLifeSignConfirmation() {

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        String mainUrl = shared.getString("mainSite", "");
        // The full request path is the "mainSite" preference followed by "/push/updateStatus/2/"
        // and the token. An empty "mainSite" leaves a path starting with "/push".
        String requestUrl = mainUrl + "/push/updateStatus";
        String userToken = shared.getString("userToken", "");

        int confirmStatus = 2;

        // Without a stored token no request is sent.
        if (!userToken.equals("")) {
            Utilities.sendHttpControlRequest(requestUrl + "/" + confirmStatus + "/" + userToken);
        }

    }


}
