package pl.cytetra.czaterlivechat.notifycall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

import pl.cytetra.czaterlivechat.database.AppCallDao;
import pl.cytetra.czaterlivechat.database.AppDatabase;
import pl.cytetra.czaterlivechat.libraries.Utilities;

/**
 * Records each phone state change in shared preferences and, when an off-hook call ends, stores its
 * duration and schedules a sync. Fields are reassigned on every broadcast, so nothing carries over
 * between receptions.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static final String TAG = PhoneStateReceiver.class.getSimpleName();

    SharedPreferences shared;
    Context mContext;
    private AppDatabase appDatabase;
    private AppCallDao appCallDao;

    @Override
    public void onReceive(final Context context, Intent intent) {
        mContext = context;
        shared = PreferenceManager.getDefaultSharedPreferences(mContext);

        appDatabase = AppDatabase.getDatabase(mContext);
        appCallDao = appDatabase.appCallDao();

        Bundle bundle = intent.getExtras();
        long callDate = System.currentTimeMillis();

        // Broadcasts without extras or without a state are ignored and leave the saved state
        // untouched.
        if (bundle == null) {
            return;
        }
        String phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);

        if(phoneState == null) {
            return;
        }

        String previousState = shared.getString("savedPhoneState", "");
        shared.edit().putString("savedPhoneState", phoneState).apply();
        Log.d(TAG, "STATE CHANGE - " + phoneState);

        if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // The off-hook time is stored under "startCall", which the idle branch reads as the
            // start of the duration.
            shared.edit().putLong("startCall", callDate).apply();
        }

        // Only a call that went off-hook ends here; a missed call goes from ringing to idle.
        if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && previousState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            String clientNumber = shared.getString("clientNumber", "");
            String idDataset = shared.getString("idDataset", "");
            // The duration is measured from "startCall", the off-hook time.
            long startCall = shared.getLong("startCall", 0);
            long incomingCall = shared.getLong("startCall", 0);

            Log.d(TAG, "TIMES: " + callDate + " - " + startCall + " - " + incomingCall);

            // Integer division truncates to whole seconds, e.g. 125900 ms gives 125.
            long duration = ((callDate - startCall) / 1000);
            appCallDao.updateEndCall(new Date(), Math.round(duration));


            // The Handler binds to the looper of the thread running onReceive, the main thread for
            // a manifest receiver, and the sync runs 10000 ms later on that thread.
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Actions to do after 10 seconds
                    Utilities.syncCall(mContext);
                }
            }, 10000);
        }

    }

    /**
     * Posts the dataset and duration as a form-encoded body on a new thread, then clears the
     * stored call keys; values are concatenated without URL encoding.
     */
    void getCallDetails(final String clientNumber, final String idDataset, final long callDuration) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Utilities.sendHttpPostRequest(mContext, "/push/callUpdate", "dataset=" + idDataset + "&callDuration=" + callDuration, "");


                    // Runs after the request returns, so the keys are cleared only after the
                    // request has been sent.
                    shared.edit().remove("clientNumber").remove("idDataset").remove("startCall").apply();
                }
            }
            ).start();

        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
