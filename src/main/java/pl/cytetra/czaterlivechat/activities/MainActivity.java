/*
 * Hosts a web chat panel in a full-screen WebView and connects it to local broadcasts,
 * push-messaging tokens, file uploads and runtime permissions. onCreate picks the site and user
 * agent from the device locale (unless a stored lock keeps the last choice), configures the
 * WebView, and routes the launch intent to AppIntentService under an "intentName" extra.
 * AppBroadcastReceiver handles the resulting local broadcasts by posting form data to the WebView
 * or loading URLs, so page loads here are driven by those broadcasts. AppViewClient keeps the
 * service's own hosts in the WebView, hands out files and other links, and pushes the messaging
 * token into each loaded page. AppChromeClient bridges file choosers and JavaScript dialogs to
 * native UI.
 */
package pl.cytetra.czaterlivechat.activities;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import pl.cytetra.czaterlivechat.R;
import pl.cytetra.czaterlivechat.database.AppCallDao;
import pl.cytetra.czaterlivechat.database.AppDatabase;
import pl.cytetra.czaterlivechat.firebase.AppIntentService;
import pl.cytetra.czaterlivechat.libraries.AppRater;
import pl.cytetra.czaterlivechat.libraries.Utilities;

/**
 * Single activity whose fields are shared by the two inner clients and the receiver, so state such
 * as the shared preferences, the pending upload callbacks and the load flag is read and written
 * from all of them on the main thread.
 */
public class MainActivity extends Activity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Request code for the Lollipop-and-later file chooser; onActivityResult matches it to resolve
     * uploadMessage.
     */
    public final static int REQUEST_SELECT_FILE = 100;

    /**
     * Request code for the legacy chooser paths, which are answered through mUploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Codes echoed back to onRequestPermissionsResult to tell the storage and phone-state replies
     * apart.
     */
    private static final int STORAGE_PERMISSION_CODE = 123;
    private static final int READ_PHONE_STATE_CODE = 124;
    SharedPreferences shared;
    Context mContext = this;
    ContentResolver appContentResolver;
    Account appAccount;
    private WebView appWebView;
    /**
     * Pending multi-file callback from onShowFileChooser; at most one is kept, and it is nulled
     * once answered so it is never resolved twice.
     */
    public ValueCallback<Uri[]> uploadMessage;
    /**
     * Stays empty when the locale lock skips the locale switch in onCreate;
     * shouldOverrideUrlLoading then fills it from the stored "applicationAccount" value.
     */
    private String mainSiteName = "";
    private BroadcastReceiver appBroadcastReceiver;
    /**
     * Single-file callback stored by the legacy openFileChooser overloads and consumed under
     * FILECHOOSER_RESULTCODE.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Default user agent, kept only when the locale lock skips the switch in onCreate; otherwise
     * replaced by the variant for the chosen site.
     */
    private String userAgent = "Mozilla/5.0 (Linux; Android 5.0.4; www.czater.pl)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/58.0.3029.83 Mobile Safari/537.36";
    private AppDatabase appDatabase;
    private AppCallDao appCallDao;
    Button reconnectButton;
    /**
     * Seconds since the epoch, set when the activity is constructed; doUpdateVisitedHistory
     * compares against it to push the token at most once per 60 seconds.
     */
    Long lastTokenSend = System.currentTimeMillis() / 1000L;
    private LinearLayout containerSplash;
    private RelativeLayout containerReload;
    /**
     * False until a page finishes while the network is up; onPageStarted and network errors reset
     * it so the next finished page runs the reveal logic again.
     */
    private boolean isWebViewLoaded = false;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        shared = PreferenceManager.getDefaultSharedPreferences(this);
        appDatabase = AppDatabase.getDatabase(mContext);
        appCallDao = appDatabase.appCallDao();

        final Intent intent = getIntent();
        // Remote WebView debugging is switched on only for builds carrying the debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The device name is computed once and cached; later launches reuse the stored value and
        // it is sent with the token.
        if (shared.getString("deviceName", "").equals("")) {
            String deviceName = Utilities.getDeviceName();
            shared.edit().putString("deviceName", deviceName).apply();
        }

        // Once stored as true the check is never repeated; while false it is re-run on every
        // launch.
        if (!shared.getBoolean("playServicesAvailable", false)) {
            shared.edit().putBoolean("playServicesAvailable", Utilities.checkPlayServices(this, getApplicationContext())).apply();
        }

        Boolean sentTokenToServer = shared.getBoolean("sentTokenToServer", false);

        // Reset on each launch; the receiver sets it back to true when it handles a token
        // broadcast.
        shared.edit().putBoolean("sentTokenToServer", false).apply();


        String mainSiteUrl;
        String appLanguage;

        Locale current = Locale.getDefault();
        // With the lock set, the previously stored site, language and account are kept. Any locale
        // other than pl_PL, for example de_DE, falls through to the en_US branch.
        if (current != null && !shared.getBoolean("configurationLocaleLock", false)) {
            switch (current.toString()) {
                case "pl_PL":
                    mainSiteUrl = "https://www.czater.pl";
                    appLanguage = "pl_PL";
                    mainSiteName = "Czater";
                    userAgent = "Mozilla/5.0 (Linux; Android 5.0.4; www.czater.pl)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/58.0.3029.83 Mobile Safari/537.36";
                    break;
                case "en_US":
                default:
                    mainSiteUrl = "https://www.chater.biz";
                    appLanguage = "en_US";
                    mainSiteName = "Chater";
                    userAgent = "Mozilla/5.0 (Linux; Android 5.0.4; www.chater.biz)  AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/58.0.3029.83 Mobile Safari/537.36";
                    break;
            }


            // Persisting the choice lets the receiver and error handlers read "mainSite" later,
            // since they take the site from preferences rather than from a field.
            shared.edit()
                    .putString("mainSite", mainSiteUrl)
                    .putString("language", appLanguage)
                    .putString("applicationAccount", mainSiteName)
                    .apply();


        }
        String appAccountName = shared.getString("applicationAccount", "");

        setContentView(R.layout.activity_main);

        containerReload = findViewById(R.id.layout_reload);
        containerSplash = findViewById(R.id.layout_splash);
        reconnectButton = findViewById(R.id.reconnectButton);

        // Retry from the offline panel: with a network it re-requests the token flow, whose
        // broadcast posts the token page; without one it only shows a failure toast.
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "reconnectButton clicked.");
                if (Utilities.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.refresh_in_progress, Toast.LENGTH_SHORT).show();
                    startServiceObtainToken();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.unsuccessful_refresh, Toast.LENGTH_LONG).show();
                }

            }
        });

        if (appWebView == null) {
            appWebView = findViewById(R.id.activity_main_webview);
        }
        // Clearing with true also drops cached files on disk, so each launch starts from fresh
        // content.
        appWebView.clearCache(true);

        // Cookies, including third-party ones on Lollipop and later, must be accepted for the
        // panel session and for embedded sign-in flows.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(appWebView, true);
        }

        // Both clients must be set before any URL is loaded so link routing, error handling and
        // token injection apply from the first page.
        appWebView.setWebChromeClient(new AppChromeClient());
        appWebView.setWebViewClient(new AppViewClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            appWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            appWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        appWebView.getSettings().setLoadWithOverviewMode(true);
        appWebView.getSettings().setUseWideViewPort(true);
        appWebView.getSettings().setBuiltInZoomControls(true);
        appWebView.getSettings().setJavaScriptEnabled(true);
        appWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        appWebView.getSettings().setLoadsImagesAutomatically(true);
        appWebView.getSettings().setAllowFileAccess(true);
        appWebView.getSettings().setAppCacheEnabled(true);

        appWebView.getSettings().setDomStorageEnabled(true);
        appWebView.getSettings().setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The site's pages receive whichever user agent onCreate chose for the locale.
        appWebView.getSettings().setUserAgentString(userAgent);

        // Without Play services recorded as available, onCreate itself starts no service and loads
        // no URL.
        if (shared.getBoolean("playServicesAvailable", false)) {
            String type = "default";
            if (intent != null) {
                type = intent.getStringExtra("type");
            }
            // getStringExtra returns null when the extra is absent, and switching on a null String
            // throws, so the fallback is required.
            if (type == null) {
                type = "default";
            }


            switch (type) {
                case "callapp":
                    Log.d(TAG, "NOTIFICATION - CALLAPP MAIN ACTIVITY");
                    Intent intentDialog = new Intent(this, AppIntentService.class);
                    // All launch extras are copied first and "intentName" is added afterwards, so
                    // it overrides any value of that key in the extras.
                    intentDialog.putExtras(intent);
                    intentDialog.putExtra("intentName", "broadcastCallDialog");
                    startService(intentDialog);
                    break;
                case "upload":
                    String typeMime = intent.getStringExtra("typeMime");
                    String conversationID = intent.getStringExtra("conversationID");
                    String targetHash = intent.getStringExtra("targetHash");
                    String additional = intent.getStringExtra("additional");

                    // Incomplete upload data falls back to the normal token flow instead of
                    // posting a partial form.
                    if (conversationID == null || targetHash == null || additional == null || additional.equals("")) {
                        startServiceObtainToken();
                    } else {
                        Intent intentBroadcast = new Intent(this, AppIntentService.class);
                        intentBroadcast.putExtra("intentName", "broadcastFileUploaded");
                        intentBroadcast.putExtra("typeMime", typeMime);
                        intentBroadcast.putExtra("conversationID", conversationID);
                        intentBroadcast.putExtra("targetHash", targetHash);
                        intentBroadcast.putExtra("additional", additional);
                        startService(intentBroadcast);

                    }
                    break;
                // An empty or missing notification URL also falls back to the token flow.
                case "notification":

                    String notificationUrl = intent.getStringExtra("notificationUrl");
                    if (notificationUrl == null || notificationUrl.equals("")) {
                        startServiceObtainToken();
                    } else {
                        startServiceNotification(notificationUrl);
                    }

                    break;
                default:
                    startServiceObtainToken();
                    break;
            }
        }


        // Created here but registered only in onResume, which always follows onCreate, so the
        // receiver exists before registration.
        appBroadcastReceiver = new AppBroadcastReceiver();
        this.requestStoragePermission();
        this.requestPhoneStatePermission();

    }

    /**
     * Starts AppIntentService with intentName "broadcastObtainToken"; the receiver's case of that
     * name posts the stored token and device name to the site.
     */
    private void startServiceObtainToken() {
        Intent intentBroadcast = new Intent(this, AppIntentService.class);
        intentBroadcast.putExtra("intentName", "broadcastObtainToken");
        startService(intentBroadcast);
    }

    /**
     * Same service call carrying the relative notificationUrl, matching the receiver's
     * "broadcastNotificationLink" case, which appends it to the stored site.
     */
    private void startServiceNotification(String notificationUrl) {
        Intent intentBroadcast = new Intent(this, AppIntentService.class);
        intentBroadcast.putExtra("intentName", "broadcastNotificationLink");
        intentBroadcast.putExtra("notificationUrl", notificationUrl);
        startService(intentBroadcast);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults is empty when the request is interrupted, so the length check treats that
        // as a denial.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Displaying a toast
                Toast.makeText(this, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            }

        }
        if (requestCode == READ_PHONE_STATE_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Displaying a toast
                Toast.makeText(this, "Nadano uprawnienie do odczytu stanu telefonu. Możliwe będzie odczytywania czasu trwania rozmowy z klientem.", Toast.LENGTH_LONG).show();
            } else {
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Odrzucono uprawnienie odczytu stanu telefonu. Niemożliwe będzie odczytanue czasu trwania rozmowy z klientem", Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * Returns early when read access is already granted, so the system dialog appears only when
     * needed.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return;

        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        //And finally ask for the permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }


    /**
     * Same flow for the phone-state permission, named by its string constant.
     */
    private void requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
            return;

        ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE");

        //And finally ask for the permission
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, READ_PHONE_STATE_CODE);
    }


    /**
     * Back first walks the WebView history; only when there is nothing to go back to does the
     * activity handle the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && appWebView != null && appWebView.canGoBack()) {
            appWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unregistering first removes every filter this receiver holds, so repeated resumes do not
        // add duplicate registrations; on the first resume it has no effect.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appBroadcastReceiver);
        manageAppReceivers();
    }


    @Override
    protected void onDestroy() {

        // Unregistering before destroying the WebView keeps a late broadcast from reaching a
        // destroyed or null view.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appBroadcastReceiver);

        if (appWebView != null) {
            appWebView.destroy();
            appWebView = null;
        }
        super.onDestroy();
    }

    /**
     * Registers one receiver for seven actions; only four have cases in its switch, and the others
     * reach it and are ignored there.
     */
    private void manageAppReceivers() {
        String broadcastReceiverList[] = {"broadcastObtainToken", "broadcastNotificationLink", "broadcastFileUploaded", "broadcastRedirectMain", "broadcastCallDialog", "broadcastDoCall", "broadcastDisplayInfo"};
        for (String broadcastReceiverName : broadcastReceiverList) {
            LocalBroadcastManager.getInstance(this).registerReceiver(appBroadcastReceiver, new IntentFilter(broadcastReceiverName));
        }

    }


    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On Lollipop and later only REQUEST_SELECT_FILE is handled and other codes return
        // silently; the failure toast can only appear on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // code for >= Lollipop
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;

                // parseResult yields null on cancel, which tells the page no file was picked;
                // clearing the field lets the next chooser start cleanly.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // compatibility for < Lollipop
            if (null == mUploadMessage)
                return;
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else
            Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
    }


    /**
     * Receives the local broadcasts registered in manageAppReceivers and drives the WebView from
     * them, always on the main thread.
     */
    private class AppBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are dropped; the site is re-read from preferences for
            // every action.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null) {
                shared = PreferenceManager.getDefaultSharedPreferences(context);
                final String site = shared.getString("mainSite", "");

                String userToken;
                String deviceName;
                String postData;
                String postUrl;

                switch (action) {
                    case "broadcastObtainToken":
                        userToken = shared.getString("userToken", "");
                        deviceName = shared.getString("deviceName", "");

                        // Marks the token as sent before posting; the post itself can fail
                        // silently below.
                        shared.edit().putBoolean("sentTokenToServer", true).apply();

                        // Example: token abc and device Phone give "token=abc&device=Phone",
                        // posted to the stored site plus the fixed token path. An empty site gives
                        // a relative path.
                        postData = "token=" + userToken + "&device=" + deviceName;
                        postUrl = site + "/czater/token";
                        // Failures of the post are caught and discarded, so the broadcast ends
                        // without any visible effect.
                        try {
                            appWebView.postUrl(postUrl, postData.getBytes());
                        } catch (UnsupportedOperationException e) {

                        } catch (Exception e) {

                        }

                        break;
                    case "broadcastNotificationLink":

                        //openNotification
                        final String targetUrl = intent.getStringExtra("notificationUrl");
                        Log.d(TAG, "NOTIFICATION URL - targetUrl: " + site + targetUrl);
                        Log.d(TAG, "NOTIFICATION URL - targetUrl: " + targetUrl);
                        appWebView.stopLoading();
                        // The target is loaded at once and again after 2000 ms through
                        // about:blank, forcing a full fresh load of the same URL.
                        appWebView.loadUrl(site + targetUrl);
                        try {
                            // new Handler() binds to the calling thread's looper, which is the
                            // main thread because local broadcasts are delivered there.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i("tag", "This'll run 3003 milliseconds later");
                                    appWebView.loadUrl("about:blank");
                                    appWebView.loadUrl(site + targetUrl);

                                }
                            }, 2000);
                            Log.d(TAG, "NOTIFICATION URL - notificationUrl - loaded.");
                        } catch (UnsupportedOperationException e) {
                            Log.d(TAG, "NOTIFICATION URL - UNSUPPORTED OPERATION EXCEPTION - message: " + e.getMessage());
                        } catch (Exception e) {
                            Log.d(TAG, "NOTIFICATION URL - Exception - message: " + e.getMessage());
                        }

                        break;
                    // Opens CallingActivity carrying every extra of the broadcast.
                    case "broadcastCallDialog":
                        Intent callingIntent = new Intent(context, CallingActivity.class);
                        callingIntent.putExtras(intent);
                        startActivity(callingIntent);
                        break;
                    case "broadcastFileUploaded":

                        String typeMime = intent.getStringExtra("typeMime");
                        String conversationID = intent.getStringExtra("conversationID");
                        String targetHash = intent.getStringExtra("targetHash");
                        String additional = intent.getStringExtra("additional");

                        // Only "text" and "image" produce a post; an image path gets the uploads
                        // prefix, so additional f.png becomes
                        // /assets/uploads/conversationsImages/f.png. Any other type ends the case
                        // without posting.
                        if (typeMime.equals("text")) {

                            postData = "convID=" + conversationID + "&hash=" + targetHash + "&pathToFile=" + additional;
                        } else if (typeMime.equals("image")) {
                            postData = "convID=" + conversationID + "&hash=" + targetHash + "&pathToFile=/assets/uploads/conversationsImages/" + additional;
                        } else {
                            break;
                        }

                        // Example: targetHash h1 and conversationID 42 give site +
                        // "/userPanel/conversation/h1/42/state_active".
                        postUrl = site + "/userPanel/conversation/param1/param2/state_active".replace("param1", targetHash).replace("param2", conversationID);
                        try {
                            appWebView.postUrl(postUrl, postData.getBytes());
                        } catch (Exception e) {

                        }
                        break;

                }
            }
        }
    }

    /**
     * WebView client that keeps browsing of the service's own hosts inside the app
     * and opens other links externally.
     */

    private class AppViewClient extends WebViewClient {

        /**
         * Any page with a certificate error is cancelled rather than shown.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        /**
         * On Marshmallow and later only main-frame errors are forwarded to the older overload, so
         * failed images or scripts do not trigger a reload or the offline panel.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

        }

        @SuppressWarnings("deprecation")
        @SuppressLint({"NewApi", "ObsoleteSdkInt"})
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "ERROR CODE " + errorCode + description);
            // Error code -105, a host lookup failure or a timeout reloads the stored site; if the
            // network is also down, the block below then stops that load.
            if (errorCode == -105 || errorCode == WebViewClient.ERROR_HOST_LOOKUP || description.contains("ERR_TIMED_OUT")) {
                final String site = shared.getString("mainSite", "");
                appWebView.loadUrl(site);
            }

            // Without a network the page is blanked, the reload panel is shown and the load flag
            // is cleared, so the next successful finish hides the panel again.
            if (!Utilities.isNetworkAvailable(getApplicationContext())) {
                appWebView.stopLoading();
                appWebView.loadUrl("about:blank");
                containerReload.setVisibility(View.VISIBLE);
                isWebViewLoaded = false;
            }

        }


        /**
         * Clearing the flag on every start lets onPageFinished reveal the view and hide overlays
         * again for the new page.
         */
        @Override
        public void onPageStarted(WebView view, final String url, Bitmap facIcon) {
            super.onPageStarted(view, url, facIcon);
            Log.d(TAG, "CHANGED VIEW TO: " + url);
            isWebViewLoaded = false;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @SuppressWarnings("deprecation") // From API 24 'shouldOverrideUrlLoading(WebView view, String url)'
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs without a host, such as mailto: links, fall back to the whole URL string for
            // the domain checks.
            String host = Uri.parse(url).getHost();
            if (host == null) {
                host = url;
            }
            // Ending a chat, detected by state=end in the URL, schedules the rating prompt 3
            // seconds later when the preference allows it.
            if (shared.getBoolean("appRaterShow", false) && url.contains("state=end")) {
                //Use a handler so that the appRater don't popup when the user
                //finish his current action.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    public void run() {

                        AppRater.applicationLaunched(MainActivity.this);
                    }
                }, 3000);


            }

            // These links are handed to the system DownloadManager with the WebView's cookies for
            // that URL, so the server sees the logged-in session; returning true stops the WebView
            // from navigating.
            if (url.contains("archiveEmailToPDF")) {

                Uri source = Uri.parse(url);
                DownloadManager downloadManager = (DownloadManager) MainActivity.this.getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));


                downloadManager.enqueue(request);
                return true;
            }

            if (mainSiteName.equals("")) {
                mainSiteName = shared.getString("applicationAccount", "");
            }
            // Hosts of the service's own domains and their subdomains stay in the WebView by
            // returning false.
            if (isHostInDomain(host, "czater.pl")) {

                return false;
            } else if (isHostInDomain(host, "chater.biz")) {
                return false;
            } else if (isHostInDomain(host, "chater.pl")) {
                return false;
            } else if (isHostInDomain(host, "app.live-chat.pl")) {
                return false;
            } else if (isHostInDomain(host, "callchat.pl")) {
                return false;
            } else if (!url.contains("accounts.google") && !url.contains("www.facebook.com/v2.5/dialog/oauth") && !url.contains("m.facebook.com/login.php") && !url.contains("m.facebook.com/v2.5/dialog/oauth")) {
                try {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }

        /**
         * Case-insensitive match on the whole domain or a dot-separated subdomain: with domain
         * example.com, A.Example.com and example.com match, but badexample.com does not.
         */
        private boolean isHostInDomain(String host, String domain) {
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            return normalizedHost.equals(domain) || normalizedHost.endsWith("." + domain);
        }

        /**
         * Throttled token push on history changes: with lastTokenSend at 1000, a change at 1061
         * (difference 61) fetches and injects the token and sets lastTokenSend to 1061, while a
         * change at 1030 does nothing.
         */
        @Override
        public void doUpdateVisitedHistory(final WebView view, final String url, boolean isReload) {
            Log.d(TAG, "CHANGE URL");
            Long tsLong = System.currentTimeMillis() / 1000;
            Log.d(TAG, "CHANGE URL TIME" + (tsLong - lastTokenSend));
            if ((tsLong - lastTokenSend) > 60) {
                lastTokenSend = System.currentTimeMillis() / 1000;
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
                                final String deviceName = shared.getString("deviceName", "Unknown device");


                                Log.d(TAG, "URL TOK: passDeviceToken for " + deviceName);


                                // The token reaches the site by calling the page's own
                                // passDeviceToken function with the device name and token as
                                // string arguments.
                                view.loadUrl("javascript:passDeviceToken('" + deviceName + "','" + token + "')");
                            }
                        });
            }
            super.doUpdateVisitedHistory(view, url, isReload);
        }


        /**
         * Runs on every finished page: persists cookies, injects the token again without the
         * 60-second throttle, and reveals the WebView once per load cycle.
         */
        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void onPageFinished(final WebView view, String url) {

            // The sync call covers older versions, and flush on Lollipop and later writes cookies
            // to storage so the session survives a restart.
            CookieSyncManager.getInstance().sync();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                CookieManager.getInstance().flush();

            }

            // A failed token fetch only logs a warning; the page then has no token until a later
            // finish or history change.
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
                            final String deviceName = shared.getString("deviceName", "Unknown device");

                            Log.d(TAG, "URL TOK: passDeviceToken for " + deviceName);

                            view.loadUrl("javascript:passDeviceToken('" + deviceName + "','" + token + "')");
                        }
                    });


            super.onPageFinished(view, url);
            Log.d(TAG, "ON PAGE FINISHED");
            // The reveal runs once per load cycle; the flag becomes true only when the network is
            // available, so an offline finish retries on the next page.
            if (!isWebViewLoaded) {
                Log.d(TAG, "isWebViewLoaded");
                if (appWebView != null && appWebView.getVisibility() == View.INVISIBLE) {
                    appWebView.setVisibility(View.VISIBLE);


                }

                if (containerSplash.getVisibility() == View.VISIBLE) {
                    Log.d(TAG, "HIDE SPLASH SCREEN");
                    containerSplash.setVisibility(View.INVISIBLE);

                }

                if (Utilities.isNetworkAvailable(getApplicationContext())) {

                    isWebViewLoaded = true;
                    if (containerReload.getVisibility() == View.VISIBLE) {
                        containerReload.setVisibility(View.INVISIBLE);
                    }
                }
            }


        }

    }


    /**
     * Bridges WebView file-chooser requests and JavaScript alert and confirm calls to native
     * intents and dialogs.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class AppChromeClient extends WebChromeClient {

        /**
         * Tell the client to show a file chooser
         *
         * @param webView           The WebView instance that is initiating the request.
         * @param filePathCallback  Invoke this callback to supply the list of paths to files to upload, or NULL
         *                          to cancel. Must only be called if this method returns true.
         * @param fileChooserParams Describes the mode of file chooser to be opened, and options to be used with it.
         * @return If true, WebView will assume that the client will handle the request, if false it will perform the default action
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {


            // Below Lollipop false is returned so the WebView uses its default handling; the
            // legacy openFileChooser overloads cover those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


                // A callback still pending from an earlier request is answered with null first, so
                // that request is closed before the new one replaces it.
                if (MainActivity.this.uploadMessage != null) {
                    MainActivity.this.uploadMessage.onReceiveValue(null);
                    MainActivity.this.uploadMessage = null;
                }

                MainActivity.this.uploadMessage = filePathCallback;


                // The system builds the chooser intent from the page's accept types and mode; the
                // result comes back in onActivityResult under REQUEST_SELECT_FILE.
                Intent intent = fileChooserParams.createIntent();
                try {
                    MainActivity.this.startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // Returning false means the WebView does not wait on the callback, so it is
                    // dropped without being called.
                    MainActivity.this.uploadMessage = null;
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }

                return true;
            } else {
                return false;
            }
        }


        //The undocumented magic method override
        //Eclipse will swear at you if you try to put @Override here

        protected void openFileChooser(ValueCallback filePathCallback, String acceptType) {
            // Each legacy overload replaces mUploadMessage, restricts the pick to images and
            // answers through onActivityResult with FILECHOOSER_RESULTCODE.
            mUploadMessage = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);

        }

        /**
         * Public three-argument form of the legacy chooser entry, with the same image-only flow.
         */
        public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
            mUploadMessage = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Single-argument legacy form, with the same image-only flow.
         */
        protected void openFileChooser(ValueCallback<Uri> filePathCallback) {
            mUploadMessage = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Returning true tells the WebView the alert is handled natively; the dialog cannot be
         * dismissed without OK, so confirm is always eventually called and the page's script
         * resumes.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme)
                    .setMessage(message)
                    .setPositiveButton(mContext.getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        /**
         * Native confirm dialog: OK confirms, Cancel cancels, and the cancel listener covers
         * back-press dismissal so the JsResult is always resolved and the page script is not left
         * blocked.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();
            return true;
        }

    }

}
