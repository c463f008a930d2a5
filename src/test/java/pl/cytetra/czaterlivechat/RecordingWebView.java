package pl.cytetra.czaterlivechat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the browser engine: keeps what the app posts and loads, and whether remote debugging
 * was turned on.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    public final List<String> sent = new ArrayList<>();
    public static boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        sent.add("POST " + url + " " + new String(postData));
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        sent.add("GET " + url);
    }

    /** The engine's reading of a file chooser's result: the picked file, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }
}
