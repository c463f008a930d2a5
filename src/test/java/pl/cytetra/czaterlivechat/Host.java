package pl.cytetra.czaterlivechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import pl.cytetra.czaterlivechat.database.AppDatabase;
import pl.cytetra.czaterlivechat.firebase.AppIntentService;

/**
 * Does the host's part for tests and the start: runs the services the app starts, idles the main
 * looper, serves the site on this machine and records what reaches it.
 */
public class Host {

    public static final List<String> siteRequests = Collections.synchronizedList(new ArrayList<String>());

    public static void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AppIntentService.class.getName())) {
                Service service = Robolectric.buildService(AppIntentService.class, intent).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static List<String> sent(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).sent;
    }

    /** Serves the site on a free local port, points mainSite at it, and records each request. */
    public static HttpServer serveSite() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            siteRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        siteRequests.clear();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("configurationLocaleLock", true)
                .putString("mainSite", "http://127.0.0.1:" + server.getAddress().getPort())
                .commit();
        return server;
    }

    /** The database and the broadcast manager are one per process; each test starts with new ones. */
    public static void reset() {
        AppDatabase database = ReflectionHelpers.getStaticField(AppDatabase.class, "INSTANCE");
        if (database != null) {
            database.close();
            ReflectionHelpers.setStaticField(AppDatabase.class, "INSTANCE", null);
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
