/*
 * Robolectric tests of MainActivity, driven through the intents that launch it, the WebView's
 * clients and the activity's own callbacks. The shadow WebView, RecordingWebView, keeps every load
 * and post as a "GET url" or "POST url body" string, read here through sent. launch builds and
 * sets up the activity, discards activities started during setup, then runs started services
 * through Host. Tests then assert on preferences, views, the recorded list, started intents,
 * toasts and dialogs. tearDown clears the shared database and broadcast manager after each test.
 */
package pl.cytetra.czaterlivechat.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.List;
import java.util.Map;

import pl.cytetra.czaterlivechat.Host;
import pl.cytetra.czaterlivechat.R;
import pl.cytetra.czaterlivechat.RecordingWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The default preferences where the activity keeps site, language, account, device name and
     * token; tests read and seed them directly.
     */
    private final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        Host.reset();
    }

    private MainActivity launch(Intent intent) {
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // Setup's own activity starts are drained just above. Activities started while services
        // run or the looper idles stay queued, which the call-request test relies on.
        Host.runStartedServices();
        return activity;
    }

    private List<String> sent(MainActivity activity) {
        return Host.sent(activity.findViewById(R.id.activity_main_webview));
    }

    /**
     * Built from preferences at call time, so it matches whatever token and device name this
     * launch stored.
     */
    private String tokenPost() {
        return "POST https://www.chater.biz/czater/token token=" + shared.getString("userToken", "")
                + "&device=" + shared.getString("deviceName", "");
    }

    @Test
    public void launchStoresSettingsAsksPermissionsAndPostsToken() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // The site, language and account expected under the default test locale.
        assertEquals("https://www.chater.biz", shared.getString("mainSite", ""));
        assertEquals("en_US", shared.getString("language", ""));
        assertEquals("Chater", shared.getString("applicationAccount", ""));
        assertFalse(shared.getString("deviceName", "").isEmpty());
        assertTrue(shared.getBoolean("playServicesAvailable", false));
        // The splash is still showing, since no page has been reported finished.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_splash).getVisibility());
        // Exactly one permission, phone state, is requested at launch.
        assertEquals(Arrays.asList("android.permission.READ_PHONE_STATE"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(shared.getString("userToken", "").isEmpty());
        // The token post is the only thing loaded, and the stored token must be non-empty.
        assertEquals(Arrays.asList(tokenPost()), sent(activity));
        assertFalse(RecordingWebView.debuggingEnabled);
    }

    @Test
    public void localePicksTheSiteUnlessLocked() {
        Locale before = Locale.getDefault();
        try {
            // A Polish default locale switches both the site and the language.
            Locale.setDefault(new Locale("pl", "PL"));
            launch(new Intent());
            assertEquals("https://www.czater.pl", shared.getString("mainSite", ""));
            assertEquals("pl_PL", shared.getString("language", ""));

            // Locking the locale with a custom site keeps that site on the next launch, even
            // though the locale is now US.
            shared.edit().putBoolean("configurationLocaleLock", true).putString("mainSite", "http://127.0.0.1:9").commit();
            Locale.setDefault(Locale.US);
            launch(new Intent());
            assertEquals("http://127.0.0.1:9", shared.getString("mainSite", ""));
        } finally {
            // Restores the JVM-wide default so later tests see the locale they started with.
            Locale.setDefault(before);
        }
    }

    @Test
    public void notificationLinkLoadsTheUrlTwiceAndEmptyFallsBackToToken() {
        MainActivity activity = launch(new Intent().putExtra("type", "notification").putExtra("notificationUrl", "/panel/1"));
        // The second load of the link comes from delayed main-looper work. Idling 2 s lets it run,
        // giving link, blank page, link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The relative notificationUrl is appended to mainSite.
        assertEquals(Arrays.asList("GET https://www.chater.biz/panel/1", "GET about:blank", "GET https://www.chater.biz/panel/1"), sent(activity));

        // An empty link is treated like no link: the launch ends in the usual token post.
        activity = launch(new Intent().putExtra("type", "notification").putExtra("notificationUrl", ""));
        assertEquals(Arrays.asList(tokenPost()), sent(activity));
    }

    @Test
    public void uploadPostsToTheConversationAndMissingFieldFallsBackToToken() {
        Intent upload = new Intent().putExtra("type", "upload").putExtra("typeMime", "image")
                .putExtra("conversationID", "15").putExtra("targetHash", "abc123").putExtra("additional", "photo.png");
        // The post goes to a conversation path built from targetHash and conversationID. Its body
        // names the file from "additional" under the conversation images upload folder.
        assertEquals(Arrays.asList("POST https://www.chater.biz/userPanel/conversation/abc123/15/state_active "
                + "convID=15&hash=abc123&pathToFile=/assets/uploads/conversationsImages/photo.png"), sent(launch(upload)));

        // With targetHash gone, the upload is not sent and the launch falls back to the token
        // post.
        upload.removeExtra("targetHash");
        List<String> sent = sent(launch(upload));
        assertEquals(Arrays.asList(tokenPost()), sent);
    }

    @Test
    public void callRequestOpensTheCallingScreenWithTheCallsExtras() {
        MainActivity activity = launch(new Intent().putExtra("type", "callapp").putExtra("clientNumber", "500600700")
                .putExtra("clientName", "Anna").putExtra("idDataset", "77").putExtra("idNotification", 12));

        // This start happens after setup, so launch's draining loop leaves it queued.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("500600700", started.getStringExtra("clientNumber"));
        assertEquals("Anna", started.getStringExtra("clientName"));
        assertEquals("77", started.getStringExtra("idDataset"));
        // idNotification is carried as an int, which CallingActivity later uses to cancel the
        // notification.
        assertEquals(12, started.getIntExtra("idNotification", 0));
    }

    @Test
    public void browsingKeepsOwnDomainsAndLoginPagesInsideAndOpensOthersOutside() {
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Own domains (with or without www, and on subdomains) and two sign-in providers' login
        // pages return false. That means the WebView loads them itself and nothing is started.
        for (String url : new String[]{"https://www.czater.pl/a", "https://chater.biz/b", "https://panel.chater.pl/c",
                "https://app.live-chat.pl/d", "https://callchat.pl/e", "https://accounts.google.com/o/oauth2",
                "https://m.facebook.com/login.php?x=1"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A host that merely ends in an own domain's text, without a dot before it, counts as
        // outside: true is returned and the URL goes out as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://notczater.pl/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://notczater.pl/", outside.getDataString());

        // The cookie is set first so the download request can carry it.
        CookieManager.getInstance().setCookie("https://www.czater.pl", "session=42");
        // PDF archive links are consumed and queued with DownloadManager as one request carrying
        // the site's cookies in a Cookie header, instead of opening any activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.czater.pl/archiveEmailToPDF/9"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The shadow's static queueCounter holds the id of the last enqueued request.
        assertTrue(shadowOf(shadowOf(downloads).getRequest(ReflectionHelpers.<Long>getStaticField(ShadowDownloadManager.class, "queueCounter"))).getRequestHeaders().contains(new Pair<>("Cookie", "session=42")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // From here on, startActivity throws for intents that no activity resolves. An unknown
        // scheme must still return true without the exception escaping.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknownapp://open"));
    }

    @Test
    public void rateDialogShowsAfterTheThirdEndedChatUntilNever() {
        // The test turns the rating prompt on through appRaterShow before launching.
        shared.edit().putBoolean("appRaterShow", true).commit();
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Before each of the three chat ends no dialog exists yet. The 3 s idle lets any delayed
        // work run, and only after the third end does a dialog appear.
        for (int i = 0; i < 3; i++) {
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            client.shouldOverrideUrlLoading(webView, "https://www.chater.biz/chat?state=end");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button stops the prompt for good: a fourth chat end shows nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // reset forgets the last dialog, so the null check below sees only new ones.
        ShadowAlertDialog.reset();

        client.shouldOverrideUrlLoading(webView, "https://www.chater.biz/chat?state=end");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loadErrorsReloadTheSiteAndFinishedPageHidesSplashAndPanel() {
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Cleared so only loads caused by the errors below are counted.
        sent(activity).clear();

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.chater.biz/x");
        client.onReceivedError(webView, -2, "net::ERR_TIMED_OUT", "https://www.chater.biz/x");
        client.onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", "https://www.chater.biz/x");
        // Two more errors go through the request-based callback, differing only in isForMainFrame.
        for (final boolean mainFrame : new boolean[]{false, true}) {
            client.onReceivedError(webView, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse("https://cdn.example.com/x.js"); }
                public boolean isForMainFrame() { return mainFrame; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return null; }
            }, new WebResourceError() {
                public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                public CharSequence getDescription() { return ""; }
            });
        }
        // Five errors are reported but only three site reloads are expected, and the reload panel
        // stays hidden while the network is up.
        assertEquals(Arrays.asList("GET https://www.chater.biz", "GET https://www.chater.biz", "GET https://www.chater.biz"), sent(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_reload).getVisibility());

        // A finished page hides the splash and shows the WebView.
        client.onPageFinished(webView, "https://www.chater.biz");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_splash).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void offlineErrorShowsReloadPanelAndReconnectDependsOnNetwork() {
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the device looks offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        sent(activity).clear();

        client.onReceivedError(webView, -6, "net::ERR_INTERNET_DISCONNECTED", "https://www.chater.biz/x");
        // While offline, the error loads a blank page instead of the site and shows the reload
        // panel.
        assertEquals(Arrays.asList("GET about:blank"), sent(activity));
        View reload = activity.findViewById(R.id.layout_reload);
        assertEquals(View.VISIBLE, reload.getVisibility());

        // Reconnecting while still offline only toasts the failure; the blank page finishing does
        // not hide the panel.
        activity.findViewById(R.id.reconnectButton).performClick();
        assertEquals(activity.getString(R.string.unsuccessful_refresh), ShadowToast.getTextOfLatestToast());
        client.onPageFinished(webView, "about:blank");
        assertEquals(View.VISIBLE, reload.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Back online, reconnect toasts progress, and running started services ends with a fresh
        // token post. The site's page finishing then hides the panel.
        activity.findViewById(R.id.reconnectButton).performClick();
        assertEquals(activity.getString(R.string.refresh_in_progress), ShadowToast.getTextOfLatestToast());
        Host.runStartedServices();
        assertEquals(tokenPost(), sent(activity).get(sent(activity).size() - 1));
        client.onPageFinished(webView, "https://www.chater.biz");
        assertEquals(View.INVISIBLE, reload.getVisibility());
    }

    @Test
    public void deviceTokenReachesThePageOnFinishAndAtMostOnceAMinuteOnHistory() {
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        sent(activity).clear();
        // The page receives the device name and the messaging token through a javascript: load.
        String pass = "GET javascript:passDeviceToken('" + shared.getString("deviceName", "") + "','"
                + FirebaseMessaging.getInstance().getToken().getResult() + "')";

        client.onPageFinished(webView, "https://www.chater.biz");
        shadowOf(Looper.getMainLooper()).idle();
        // A page finish sends it once, after the main looper runs.
        assertEquals(Arrays.asList(pass), sent(activity));

        client.doUpdateVisitedHistory(webView, "https://www.chater.biz/a", false);
        // The first history update falls within a minute of the send on page finish, so it sends
        // nothing. Moving lastTokenSend back 61 makes the last send over a minute old, so the
        // second update sends. The third, right after, is within the minute again, which leaves
        // two sends.
        activity.lastTokenSend -= 61;
        client.doUpdateVisitedHistory(webView, "https://www.chater.biz/b", false);
        shadowOf(Looper.getMainLooper()).idle();
        client.doUpdateVisitedHistory(webView, "https://www.chater.biz/c", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(pass, pass), sent(activity));
    }

    @Test
    public void fileChooserResultReachesThePageCallback() {
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                received.add(value);
            }
        };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        // Returning true tells the WebView the client took the request; the chooser is started for
        // a result under REQUEST_SELECT_FILE.
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, chooser.requestCode);
        Uri picked = Uri.parse("content://media/1");
        // An OK result with data becomes a one-element array, through RecordingWebView's
        // FileChooserResult, and is handed to the page's callback.
        activity.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));

        chrome.onShowFileChooser(webView, callback, params);
        // A cancelled pick still reaches the callback, with null, so the page is not left waiting.
        activity.onActivityResult(MainActivity.REQUEST_SELECT_FILE, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void pageDialogsConfirmAndCancel() {
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final List<Boolean> confirmed = new ArrayList<>();
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                confirmed.add(result.getResult());
            }
        };

        // The alert appears as a native dialog; its positive button confirms the JsResult, which
        // is reported as true.
        assertTrue(chrome.onJsAlert(webView, "", "Hello", new JsResult(receiver)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), confirmed);

        JsResult confirm = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(webView, "", "Sure?", confirm));
        assertEquals("Sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative button cancels the confirm.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());

        confirm = new JsResult(receiver);
        chrome.onJsConfirm(webView, "", "Sure?", confirm);
        // Dismissing the dialog without a button cancels it too.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void backGoesBackInTheWebView() {
        MainActivity activity = launch(new Intent());
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(webView).setCanGoBack(true);
        // With history available, back calls goBack once and the key is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void permissionAnswersAreToasted() {
        MainActivity activity = launch(new Intent());
        // Request 123 with the storage permission toasts the granted or denied message.
        activity.onRequestPermissionsResult(123, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted now you can read the storage", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(123, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());
        // Request 124 with an empty result array still toasts, checked only by its fixed opening.
        activity.onRequestPermissionsResult(124, new String[]{"android.permission.READ_PHONE_STATE"}, new int[0]);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Odrzucono uprawnienie"));
    }
}
