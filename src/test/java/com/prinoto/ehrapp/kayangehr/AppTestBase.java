/*
 * Base for the app's Robolectric tests. It starts one stub HTTP server per test class and points
 * the JVM's http proxy properties at it, so plain http requests from the app reach the stub.
 * offline moves the proxy port so those requests fail. Before each test the proxy is pointed back
 * at the stub and a device id is set. Helpers cover preferences, clicks, bundle intents and
 * waiting on background work.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import server.StubServer;

/** Runs each test on Robolectric with the stub server of stubs/server behind the JVM's http proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // proxy setting.
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void deviceId() throws IOException {
        // Undoes an offline(true) left by an earlier test, since the proxy properties are
        // JVM-wide.
        offline(false);
        // a phone has an ANDROID_ID; Robolectric has none by default
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Settings.System.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    /** Points the http proxy at a closed port, so that every request fails as with no network, or back at the stub server. */
    protected static void offline(boolean off) throws IOException {
        int port = server.getAddress().getPort();
        // A socket bound to a free port and closed at once leaves a port with nothing listening,
        // so connections through the proxy are refused.
        if (off) try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void pref(String name, String key, String value) {
        context().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected static String pref(String name, String key) {
        // Missing keys read as "", the same default the app's own reads use.
        return context().getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
    }

    protected static String str(int id) {
        return context().getString(id);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    protected static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The intent with a "bundle" extra, as the app's activities hand one another. */
    protected static Intent bundleIntent(Class<? extends Activity> cls, String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments are key, value pairs: ("UrlString", u) gives a bundle with UrlString=u; an odd
        // count throws at the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new Intent(context(), cls).putExtra("bundle", bundle);
    }

    /** Runs the main looper until the condition holds (background threads post to it), or fails after 15 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling the main looper first runs what background threads posted, so the condition
            // sees their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 15 s");
            }
            // Polls every 20 ms, giving background threads time to finish and post.
            Thread.sleep(20);
        }
    }
}
