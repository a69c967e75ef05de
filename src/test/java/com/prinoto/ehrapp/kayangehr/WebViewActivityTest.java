/*
 * Drives WebViewActivity under Robolectric through its shadows. Each test opens the activity with
 * a Bundle of urlstring, logintype and urlAdress. It then plays the part of the WebView by calling
 * the installed WebViewClient, WebChromeClient, download listener and androidAttendance JavaScript
 * interface directly. Results are read back from what the shadows recorded: the last loaded URL,
 * started activities, toasts, requested permissions and saved preferences. Fields a and web are
 * replaced by every open, so all helpers act on the latest activity.
 */
package com.prinoto.ehrapp.kayangehr;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.api.JPushInterface;

import com.prinoto.ehrapp.kayangehr.tools.AESJava;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

public class WebViewActivityTest extends AppTestBase {
    static final String HOST = "http://app.example/eHR/", PORTAL = HOST + "PortalMobile/Portal.aspx";
    /**
     * The suffix every portal load is expected to get. Its ClientLGID follows the saved language,
     * and languageSwitch shows it becoming 2052 after a switch.
     */
    static final String ARGS = "UUID=A1B2C3D4&ClientLGID=1033&V=Android" + Build.VERSION.RELEASE + "_1.0";
    WebViewActivity a;
    WebView web;

    /**
     * Uses the same key and IV the activity uses for the account, WiFi name and clientkey values.
     * With a fixed IV the output is the same for the same text, so encrypted parameters can be
     * compared as plain strings.
     */
    static String enc(String s) {
        return AESJava.Encrypt(s, "kayangappaeskey8", "0392039203920300");
    }

    /**
     * keyValues alternate key and value for the bundle. Each call builds a new activity and
     * repoints a and web; the earlier activity is left as it was.
     */
    WebViewActivity open(String... keyValues) {
        a = Robolectric.buildActivity(WebViewActivity.class, bundleIntent(WebViewActivity.class, keyValues)).setup().get();
        web = a.findViewById(R.id.webView);
        return a;
    }

    WebViewActivity portal(String url) {
        return open("urlstring", url, "logintype", "", "urlAdress", "");
    }

    /**
     * This stays null until the WebView has been asked to load something, which fingerprintReentry
     * relies on while its prompt is open.
     */
    String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Idling the main looper first runs any posted work, so activities started from a Handler post
     * are recorded before reading. Each call consumes one started intent.
     */
    Intent next() {
        shadowOf(a.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensPortalWithDeviceArguments() {
        // The connected WiFi's SSID is appended as WIFIName, encrypted, and its BSSID as WIFIMac,
        // in plain text. The expectation encrypts exactly what getSSID returns. Tests that set no
        // connection expect only ARGS.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("office");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        portal(PORTAL);
        assertEquals(PORTAL + "?" + ARGS + "&WIFIName=" + enc(info.getSSID()) + "&WIFIMac=00:11:22:33:44:55", loaded());
    }

    @Test // address joining: "?" → "&", "?" with "#" → before the "#"
    public void joinsArgumentsAfterQueryAndBeforeFragment() {
        // Portal.aspx?a=1 already has a query, so the suffix joins with & to give ?a=1&UUID=….
        // With #/home the suffix goes before the fragment, because the browser never sends text
        // after # to the server.
        portal(PORTAL + "?a=1");
        assertEquals(PORTAL + "?a=1&" + ARGS, loaded());
        portal(PORTAL + "?a=1#/home");
        assertEquals(PORTAL + "?a=1&" + ARGS + "#/home", loaded());
    }

    @Test
    public void gestureReentryOpensSingleSignOn() {
        // With Gesture saved and logintype passed as the bundle's logintype value, the activity
        // skips the portal. It loads AppPushMessage with the encrypted account and APPSSO=1, ahead
        // of ARGS.
        pref("logintypestr", "logintype", "Gesture");
        pref("accountstr", "account", "zhang");
        open("urlstring", PORTAL, "logintype", "logintype");
        assertEquals(HOST + "AppPushMessage?account=" + enc("zhang") + "&APPSSO=1&" + ARGS, loaded());
    }

    @Test // no sensor → toast + plain portal; sensor → prompt → single sign-on
    public void fingerprintReentry() {
        pref("logintypestr", "logintype", "TouchID");
        pref("accountstr", "account", "zhang");
        // Robolectric's fingerprint manager reports no hardware by default, so this first opening
        // shows the fingerprint toast and falls back to the plain portal.
        open("urlstring", PORTAL, "logintype", "logintype", "urlAdress", "");
        assertEquals(a.getString(R.string.fingerprint), toast());
        assertEquals(PORTAL + "?" + ARGS, loaded());
        ShadowFingerprintManager fm = Shadow.extract(context().getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        // With hardware and one enrolled fingerprint, the activity shows a dialog and loads
        // nothing. Loading only happens once authenticationSucceeds fires the callback the
        // activity registered, and that loads the single sign-on address.
        open("urlstring", PORTAL, "logintype", "logintype", "urlAdress", "");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(loaded());
        fm.authenticationSucceeds();
        assertEquals(HOST + "AppPushMessage?account=" + enc("zhang") + "&APPSSO=1&" + ARGS, loaded());
    }

    @Test
    public void pushMessageLoadsAsGiven() {
        String msg = HOST + "JPushMsg?msgid=abc&source=app";
        // With urlAdress set to pushmessage, the address the push screens built is loaded
        // unchanged, without ARGS.
        open("urlstring", msg, "logintype", "", "urlAdress", "pushmessage");
        assertEquals(msg, loaded());
    }

    @Test
    public void linksLeaveTheWebView() {
        portal(PORTAL);
        // A true result means the WebView does not load the address itself. A tel: link first asks
        // for CALL_PHONE, and the ACTION_CALL intent only appears after the granted result.
        assertTrue(client().shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric records permission requests but never answers them, so the test grants the
        // permission and delivers the result itself.
        a.onRequestPermissionsResult(111, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PERMISSION_GRANTED});
        Intent call = next();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        assertTrue(client().shouldOverrideUrlLoading(web, "mailto:hr@example.com"));
        // No activity handles mailto: under Robolectric, so the activity shows its no-mail-app
        // toast instead of starting one.
        assertEquals("您的手机未安装相关邮箱类的应用，无法使用此功能！", toast());
        assertTrue(client().shouldOverrideUrlLoading(web, "webs:news.example/a"));
        assertEquals("http://news.example/a", next().getDataString());
        assertTrue(client().shouldOverrideUrlLoading(web, "https-intunemam://auth"));
        assertEquals("https-intunemam://auth", next().getDataString());
        // Portal pages stay in the WebView. Hotel.aspx contains the letters tel, so its false
        // result shows the tel: rule looks at the scheme and not at any occurrence of tel.
        assertFalse(client().shouldOverrideUrlLoading(web, HOST + "PortalMobile/Home.aspx"));
        assertFalse(client().shouldOverrideUrlLoading(web, HOST + "Hotel.aspx"));
        // Downloads open in an outside viewer with account= added: joined with & after an existing
        // query (File.ashx?id=1) or with ? when there is none (File.pdf).
        shadowOf(web).getDownloadListener().onDownloadStart(HOST + "File.ashx?id=1", "", "", "", 1);
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HOST + "File.ashx?id=1&account=", view.getDataString());// no account known yet
        shadowOf(web).getDownloadListener().onDownloadStart(HOST + "File.pdf", "", "", "", 1);
        assertEquals(HOST + "File.pdf?account=", next().getDataString());
    }

    @Test // applogin cookie, portal hides the back bar, load error
    public void pageHooks() {
        portal(PORTAL);
        String login = HOST + "PortalMobile/AppLogin.aspx";
        // A stale UUID= cookie is set first, so the check shows onPageStarted writing the device
        // UUID. The second call checks that a repeated start leaves the cookie correct.
        CookieManager.getInstance().setCookie(login, "UUID=");
        client().onPageStarted(web, login, null);
        client().onPageStarted(web, login, null);
        assertTrue(CookieManager.getInstance().getCookie(login).contains("UUID=A1B2C3D4"));
        View bar = a.findViewById(R.id.layoutback);
        bar.setVisibility(View.VISIBLE);
        // A portal address with any query still counts as the portal and hides the back bar;
        // INVISIBLE keeps the bar's space in the layout.
        client().onPageStarted(web, PORTAL + "?x=1", null);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and this error shows the error layout.
        client().onReceivedError(web, -2, "offline", PORTAL);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutError).getVisibility());
    }

    @Test // a page with ClientLGID switches and saves the language, the next opening sends it
    public void languageSwitch() {
        portal(PORTAL);
        // ClientLGID=2052 saves 2052 and switches resources to zh, and 1033 gives en. An id that
        // is neither, 3076, is saved as 2052 even though 1033 was current before it.
        client().onPageFinished(web, PORTAL + "?ClientLGID=2052&x=1");
        assertEquals("2052", pref("config", "Language"));
        assertEquals("zh", a.getResources().getConfiguration().locale.getLanguage());
        assertEquals("再按一次退出", a.getResources().getString(R.string.tips));
        client().onPageFinished(web, PORTAL + "?ClientLGID=1033#/me");
        assertEquals("1033", pref("config", "Language"));
        assertEquals("en", a.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Press back again to exit", a.getResources().getString(R.string.tips));
        client().onPageFinished(web, PORTAL + "?ClientLGID=3076");
        assertEquals("2052", pref("config", "Language"));
        // A new opening reads the saved language, so ARGS now carries ClientLGID=2052 instead of
        // 1033.
        portal(PORTAL);
        assertEquals(PORTAL + "?" + ARGS.replace("1033", "2052"), loaded());
    }

    @Test // JPushClientKey: clientkey= of the same registered account changes nothing; a cookie of another account is saved and registered
    public void pushClientKey() throws Exception {
        // The JPush class keeps alias in a static field, so it is cleared to make the null check
        // below depend on this test alone.
        JPushInterface.alias = null;
        pref("pushststr", "pushstring", "1");
        pref("coustemStr", "coustemid", "C01");
        pref("accountstr", "account", "li");
        pref("logintypestr", "logintype", "Gesture");
        pref("succeedstr", "succeed", "注册成功");
        portal(PORTAL);
        // The clientkey in the query is the same encrypted account that is already saved, so
        // nothing changes: the login type stays and no alias is registered.
        client().onPageFinished(web, HOST + "PortalMobile/Home.aspx?clientkey=" + enc("li") + "&a=1");
        assertEquals("Gesture", pref("logintypestr", "logintype"));
        assertNull(JPushInterface.alias);
        // A JPushClientKey cookie for another account saves that account and clears the login
        // type. It registers the alias coustemid_account, here C01_zhang, with the coustemid as
        // its only tag.
        CookieManager.getInstance().setCookie(PORTAL, "JPushClientKey=" + enc("zhang"));
        client().onPageFinished(web, PORTAL);
        assertEquals("zhang", pref("accountstr", "account"));
        assertEquals("", pref("logintypestr", "logintype"));
        assertEquals("C01_zhang", JPushInterface.alias);
        assertEquals(Collections.singleton("C01"), JPushInterface.tags);
        // setAliasAndTags answers through a main-looper post here, so the succeed preference is
        // only written after that posted callback runs.
        waitFor(() -> "注册成功".equals(pref("succeedstr", "succeed")));
    }

    @Test
    public void fileChooserAnsweredByResult() {
        portal(PORTAL);
        // A one-slot array lets the lambda store the answer the activity gives back.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        // Returning true means the activity keeps the callback and answers later. It starts a
        // chooser for result, and onActivityResult passes the picked Uri to the callback as a
        // one-element array.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        Uri file = Uri.parse("content://media/1");
        a.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got[0]);
    }

    @Test // the bridge opens the native screens
    public void bridgeOpensScreens() {
        portal(PORTAL);
        // androidAttendance is the name under which the page's JavaScript reaches these methods;
        // the test calls them directly on the registered object.
        WebViewActivity.JavaScriptMethods js = (WebViewActivity.JavaScriptMethods) shadowOf(web).getJavascriptInterface("androidAttendance");
        js.locateSuccess();
        // locateSuccess opens BaiDuMapActivity with the current portal address as UrlString in its
        // bundle.
        Intent map = next();
        assertEquals(BaiDuMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(PORTAL, map.getBundleExtra("bundle").getString("UrlString"));
        js.AndroidGaoDeAttendance();
        assertEquals(GaoDeMapActivity.class.getName(), next().getComponent().getClassName());
        js.configAuthenticate();
        assertEquals(LoginTypeActivity.class.getName(), next().getComponent().getClassName());
        // next() is called here for its looper idle, so the posted change to the back bar has run
        // before the check.
        js.protogenesisBack();
        next();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutback).getVisibility());
        // authenticate goes to LoginActivity and finishes this activity, as selectbtn does in
        // backAndSwitch.
        js.authenticate();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test // scanCode asks for the camera, the scan result loads with APPAccount, a code of another server doesn't
    public void bridgeScanCode() {
        pref("accountstr", "account", "zhang");
        portal(PORTAL);
        WebViewActivity.JavaScriptMethods js = (WebViewActivity.JavaScriptMethods) shadowOf(web).getJavascriptInterface("androidAttendance");
        js.scanCode();
        // Idling runs the bridge call's posted work. The denied result then gives the permission
        // toast, and the granted one starts CaptureActivity for result.
        next();
        a.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_DENIED});
        assertEquals(a.getString(R.string.permission), toast());
        a.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // An address on the portal host gets APPAccount=enc("zhang") and ARGS joined with &. A
        // code for another host loads nothing, so the last loaded address is still the Scan.aspx
        // one.
        a.onActivityResult(11002, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", HOST + "Scan.aspx?id=7"));
        assertEquals(HOST + "Scan.aspx?id=7&APPAccount=" + enc("zhang") + "&" + ARGS, loaded());
        a.onActivityResult(11002, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "http://shop.example/item?id=7"));
        assertEquals(HOST + "Scan.aspx?id=7&APPAccount=" + enc("zhang") + "&" + ARGS, loaded());
    }

    @Test // protogLoction → permission → device location → getLocationInfoAndroid
    public void bridgeLocation() throws Exception {
        portal(PORTAL);
        // This GPS fix is what the shadow LocationManager returns as the last known location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ((WebViewActivity.JavaScriptMethods) shadowOf(web).getJavascriptInterface("androidAttendance")).protogLoction();
        next();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(220, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PERMISSION_GRANTED});
        // The script is evaluated after asynchronous work, hence the wait. lat and lng are the fix
        // values as text, and adress shows them to five decimals.
        waitFor(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        assertEquals("javascript:getLocationInfoAndroid({\"lat\":\"31.2\",\"lng\":\"121.5\",\"adress\":\"31.20000, 121.50000\"})",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test // back bar, back key, switch login
    public void backAndSwitch() {
        portal(PORTAL);
        String home = PORTAL + "?" + ARGS;
        // The shadow WebView fires no page events on its own, so onPageStarted is called by hand
        // to make home the page closebtn returns to.
        client().onPageStarted(web, home, null);
        a.findViewById(R.id.layoutback).setVisibility(View.VISIBLE);
        shadowOf(web).setCanGoBack(true);
        // With history available, backbtn goes back inside the WebView instead of leaving the
        // activity.
        a.findViewById(R.id.backbtn).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        client().onPageStarted(web, HOST + "Leave.aspx", null);
        web.loadUrl(HOST + "Leave.aspx");
        // closebtn reloads the portal page from the last portal onPageStarted (home, with ARGS),
        // not the Leave.aspx page now shown, and hides the back bar.
        a.findViewById(R.id.closebtn).performClick();
        assertEquals(home, loaded());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.layoutback).getVisibility());
        // The back key goes back in the WebView while it can. With no history left it shows the
        // tips toast (press back again to exit) instead of closing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.tips), toast());
        a.findViewById(R.id.selectbtn).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
