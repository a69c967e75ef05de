/*
 * Drives LoginActivity through the privacy notice, the no-network dialog, remembered credentials,
 * the QR and account tabs, account login, server fallbacks and QR scanning. Network replies in
 * some tests come from an HttpServer on localhost, which proxy() installs by rewriting the
 * http.proxyPort system property. Its handler records or shapes each reply. Calls that block on
 * the network run on their own threads, and the tests poll for toasts, dialogs or started
 * activities instead of expecting them at once.
 */
package com.prinoto.ehrapp.kayangehr;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginActivityTest extends AppTestBase {

    /**
     * Builds a fresh activity through its whole lifecycle. Several tests call this more than once
     * to see state that an earlier instance stored.
     */
    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Compares the latest toast with the resource text. The wait matters because these toasts
     * appear only after network work.
     */
    private static void toast(int res) throws Exception {
        waitFor(() -> str(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * With title true, reads the dialog's custom title view; otherwise reads the first child of
     * the dialog's content view, which must be a TextView.
     */
    private static String dialogText(boolean title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) (title ? shadowOf(d).getCustomTitleView() : ((ViewGroup) shadowOf(d).getView()).getChildAt(0))).getText().toString();
    }

    /**
     * text1 takes the account, text2 the password.
     */
    private static void fill(Activity a, String name, String word) {
        ((EditText) a.findViewById(R.id.text1)).setText(name);
        ((EditText) a.findViewById(R.id.text2)).setText(word);
    }

    // privacy notice until agreed; its link opens PrivacyActivity
    @Test
    public void privacyNotice() {
        LoginActivity a = start();
        assertEquals(View.VISIBLE, visibility(a, R.id.privacyView));
        click(a, R.id.privacybtn);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.unagainbtn);
        assertEquals(View.INVISIBLE, visibility(a, R.id.privacyView));
        // Declining hides the notice for now but stores nothing, so a later start would show it
        // again.
        assertEquals("", pref("privacystr", "privacy"));
        // Agreeing on a second instance stores isAgree, and a third instance then starts with the
        // notice hidden.
        click(start(), R.id.againbtn);
        assertEquals("isAgree", pref("privacystr", "privacy"));
        assertEquals(View.INVISIBLE, visibility(start(), R.id.privacyView));
    }

    // no network at start -> dialog noInternet
    @Test
    public void noNetworkDialog() {
        start();
        // With the default network state no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Clearing the active network affects only starts made after this line.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        assertTrue(dialogText(false).contains(str(R.string.noInternet)));
    }

    // remembered account and password fill the fields
    @Test
    public void rememberedAccount() throws Exception {
        pref("userstr", "nameStr", "zhangsan");
        pref("wordstr", "passStr", "pw123");
        LoginActivity a = start();
        assertEquals("zhangsan", ((EditText) a.findViewById(R.id.text1)).getText().toString());
        assertEquals("pw123", ((EditText) a.findViewById(R.id.text2)).getText().toString());
    }

    // QR and account tabs
    @Test
    public void selectWayTabs() {
        LoginActivity a = start();
        click(a, R.id.codbtn);
        assertEquals(View.VISIBLE, visibility(a, R.id.layoutCode));
        assertEquals(View.INVISIBLE, visibility(a, R.id.layoutUser));
        click(a, R.id.usebtn);
        assertEquals(View.INVISIBLE, visibility(a, R.id.layoutCode));
        assertEquals(View.VISIBLE, visibility(a, R.id.layoutUser));
    }

    // empty field -> toast; account login ends at the licence refusal
    @Test
    public void accountLogin() throws Exception {
        LoginActivity a = start();
        fill(a, "zhangsan", "");
        click(a, R.id.button1);
        // The empty-field check runs before any request, so the toast is read at once rather than
        // waited for.
        assertEquals(str(R.string.empty), ShadowToast.getTextOfLatestToast());
        fill(a, "zhangsan", "pw123");
        click(a, R.id.button1);
        // The licence refusal comes with an end date of yesterday in preferences, the remembered
        // account emptied, and no screen started.
        toast(R.string.lisence);
        assertEquals("10001", pref("coustemStr", "coustemid"));
        assertEquals(LocalDate.now().minusDays(1).toString(), pref("endtimestr", "endtime"));
        assertEquals("", pref("userstr", "nameStr"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // behind the check: the app server answering Code 1 opens the portal
    @Test
    public void checkServerOpensPortal() throws Exception {
        LoginActivity a = start();
        String url = "http://app.example/eHR/PortalMobile/AppLogin.aspx";
        // The check runs on its own thread, and the test polls for the started activity.
        new Thread(() -> a.CheckTheURLToWebView(url)).start();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        Bundle b = i.getBundleExtra("bundle");
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url, b.getString("urlstring"));
        // A check reached this way passes empty login type and address values.
        assertEquals("", b.getString("logintype"));
        assertEquals("", b.getString("urlAdress"));
        // The address is stored under the same preference that LaunchActivityTest sets to route
        // past the login screen.
        assertEquals(url, pref("weburlstr", "webstring"));
    }

    /** Puts a server of the test's own behind the http proxy, in place of the stub server. */
    private static HttpServer proxy(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port. Only the proxy port property is replaced, and
        // the caller must stop the server.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        s.start();
        System.setProperty("http.proxyPort", String.valueOf(s.getAddress().getPort()));
        return s;
    }

    // FirstURL failing -> SecondtURL (Code 0 -> alert, failing too -> toast); app server failing -> appnointer
    @Test
    public void fallbacks() throws Exception {
        // The handler runs on server threads while the test thread reads the list, hence a
        // copy-on-write list.
        List<String> hosts = new CopyOnWriteArrayList<>();
        HttpServer s = proxy(ex -> {
            hosts.add(ex.getRequestHeaders().getFirst("Host"));
            byte[] body = "{\"Code\":\"0\",\"Message\":\"no user\"}".getBytes();
            // Only the second request succeeds. First login: request 1 to the cloud host gets 500,
            // then request 2 to the app host gets 200 with Code 0, giving an alert titled with the
            // Message. Second login: requests 3 and 4 both get 500 and end in the netmiss toast.
            ex.sendResponseHeaders(hosts.size() == 2 ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            LoginActivity a = start();
            fill(a, "zhangsan", "pw123");
            click(a, R.id.button1);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("no user", dialogText(true));
            click(a, R.id.button1);
            toast(R.string.netmiss);
            // Each login tries the same two hosts in the same order.
            assertEquals(List.of("www.hrcloud.example", "www.hrapp.example", "www.hrcloud.example", "www.hrapp.example"), hosts);
            // The app-server check also gets 500 from this handler.
            new Thread(() -> a.CheckTheURLToWebView("http://app.example/eHR/PortalMobile/AppLogin.aspx")).start();
            toast(R.string.appnointer);
        } finally {
            // Stopped in finally so a failed assertion still frees the port.
            s.stop(0);
        }
    }

    // no network: account login and QR login end with a message and the loading view gone; no logo image
    @Test
    public void offlineLoginEnds() throws Exception {
        LoginActivity a = start();
        // Goes offline only after start, so the login attempts meet the missing network, not the
        // start itself.
        offline(true);
        fill(a, "zhangsan", "pw123");
        click(a, R.id.button1);
        toast(R.string.netmiss);
        // img_y is shown while a login loads and hidden once it ends.
        assertEquals(View.INVISIBLE, visibility(a, R.id.img_y));
        // Clears the earlier netmiss toast so the next wait cannot pass on it.
        ShadowToast.reset();
        // A RESULT_OK scan result starts QR login directly, without opening the camera.
        a.onActivityResult(LoginActivity.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("qr_scan_result", "http://www.hrcloud.example/APPMan/Customer/GetServer?code=q1"));
        // The loading view appears at once, before the request fails.
        assertEquals(View.VISIBLE, visibility(a, R.id.img_y));
        toast(R.string.netmiss);
        assertEquals(View.INVISIBLE, visibility(a, R.id.img_y));
        // Offline, the logo download yields null.
        assertNull(LoginActivity.getHttpBitmap("http://app.example/logo.png"));
    }

    // the app servers are tried in turn at each login: the first one's connection breaks, the second opens the portal
    @Test
    public void serverListAtEachLogin() throws Exception {
        // Hosts starting with b. get Code 1. Any other host has its exchange closed with no
        // response, which breaks the connection.
        HttpServer s = proxy(ex -> {
            byte[] body = "{\"Code\":\"1\"}".getBytes();
            if (ex.getRequestHeaders().getFirst("Host").startsWith("b.")) {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        try {
            LoginActivity a = start();
            // Reads the activity's private server list and appends to it in place. The list is
            // expected to start empty, so b ends up at index 1.
            List<String> servers = ReflectionHelpers.getField(a, "URLArray");
            servers.addAll(List.of("http://a.example/eHR/PortalMobile/AppLogin.aspx", "http://b.example/eHR/PortalMobile/AppLogin.aspx"));
            // Two rounds of the same login must each fail on a and then open the portal at b.
            for (int i = 0; i < 2; i++) {
                ReflectionHelpers.callInstanceMethod(a, "goToTheBPMVIewFromURL");
                waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
                // getNextStartedActivity consumes the intent, so the next round waits for a new
                // one.
                assertEquals(servers.get(1), shadowOf(a).getNextStartedActivity().getBundleExtra("bundle").getString("urlstring"));
            }
        } finally {
            s.stop(0);
        }
    }

    // QR login: permission refused -> toast; granted -> CaptureActivity -> GET the code's address; cancelled -> toast
    @Test
    public void qrLogin() throws Exception {
        LoginActivity a = start();
        click(a, R.id.codbtn);
        click(a, R.id.scanbtn);
        // Tapping scan first asks for the camera permission.
        assertEquals(CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[]{CAMERA}, new int[]{PERMISSION_DENIED});
        toast(R.string.permission);
        // The grant is also recorded in the application, so later permission checks pass.
        shadowOf((Application) context()).grantPermissions(CAMERA);
        a.onRequestPermissionsResult(code, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        // The scanner is started for a result, which is handed back later through receiveResult.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The scanner's private camera gives the preview size the frame must match.
        Camera cam = ReflectionHelpers.getField(c, "camera");
        Camera.Size size = cam.getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode("http://www.hrcloud.example/APPMan/Customer/GetServer?code=q1",
                BarcodeFormat.QR_CODE, size.width, size.height);
        // Sized as an NV21 frame: width*height luma bytes followed by half as many chroma bytes.
        // For 640x480 that is 307200 + 153600 = 460800. Only the luma part is filled below; the
        // rest stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Pixel i sits at column i % width and row i / width. A dark module becomes luma 0, a
            // light one 255.
            frame[i] = (byte) (m.get(i % size.width, i / size.width) ? 0 : 255);
        }
        // Delivering the frame lets the scanner decode the code and finish with its result.
        shadowOf(cam).invokePreviewCallback(frame);
        shadowOf(a).receiveResult(scan, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // The scanned address ends at the same licence refusal as account login.
        toast(R.string.lisence);
        // A cancelled scan with no data shows the fail toast.
        shadowOf(a).receiveResult(scan, Activity.RESULT_CANCELED, null);
        toast(R.string.fail);
    }
}
