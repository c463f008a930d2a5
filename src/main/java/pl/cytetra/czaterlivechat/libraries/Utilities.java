/*
 * Static helpers for device facts and for sending calls to the site. Both public HTTP senders go
 * through sendHttpRequest, which reports success only for a 2xx status and turns every IOException
 * into false. syncCall links the calls table to that sender. On a new thread it reads the ended,
 * unsent rows and posts each one to the site stored under mainSite. It marks a row sent only after
 * a success, so failed rows wait for a later sync.
 */
package pl.cytetra.czaterlivechat.libraries;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import pl.cytetra.czaterlivechat.database.AppCall;
import pl.cytetra.czaterlivechat.database.AppCallDao;
import pl.cytetra.czaterlivechat.database.AppDatabase;

public class Utilities {

    private static final String TAG = Utilities.class.getSimpleName();

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean checkPlayServices(Activity activity, Context context) {
        // Any status other than SUCCESS, including ones the user could resolve by updating, counts
        // as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which reads as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isApplicationInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The list can be null; that case, and finding no process named after the package, both
        // report background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // Only IMPORTANCE_FOREGROUND counts as foreground; visible or service
                    // importance reports background.
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * Sends a GET to the full url; returns whether the site answered with success.
     */
    public static boolean sendHttpControlRequest(String url) {
        return sendHttpRequest(url, "GET", null);
    }

    /**
     * Posts body, form-encoded, to mainSite + path + query and waits for the answer; returns
     * whether the site answered with success.
     */
    public static boolean sendHttpPostRequest(Context context, String path, String body, String query) {
        // With no mainSite stored, the URL is just path plus query, e.g. "/push/callUpdate". URL
        // rejects that with MalformedURLException, which is an IOException, so the send returns
        // false.
        String site = PreferenceManager.getDefaultSharedPreferences(context).getString("mainSite", "");
        return sendHttpRequest(site + path + query, "POST", body);
    }

    private static boolean sendHttpRequest(String url, String method, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Connect and read each wait at most 15 s, so a dead site can cost about 30 s per
            // request.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // The body is written as UTF-8 bytes exactly as given; callers must form-encode it
                // themselves.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, method + " " + url + " - " + responseCode);
            return responseCode >= 200 && responseCode < 300;
        } catch (IOException e) {
            Log.d(TAG, method + " " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends each ended call that the site has not got yet, on a thread of its own, and marks
     * the ones that the site took as sent.
     */
    public static void syncCall(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppCallDao appCallDao = AppDatabase.getDatabase(context).appCallDao();
                for (AppCall call : appCallDao.getEndedUnsentCalls()) {
                    // For idDataset "77" and duration 1, the body is "dataset=77&callDuration=1",
                    // posted to mainSite + "/push/callUpdate" with an empty query.
                    if (sendHttpPostRequest(context, "/push/callUpdate", "dataset=" + call.idDataset + "&callDuration=" + call.duration, "")) {
                        appCallDao.markSent(call.id);
                    }
                }
            }
        }).start();
    }
}
