/*
 * Drives BaiDuMapActivity, and GaoDeMapActivity in one test, against the stub server. It covers
 * opening at a known GPS fix, resolving the site name, signing in and out with remarks, the camera
 * permission path, offline failure and the 30-minute session limit. Loading, locating and signing
 * finish on background threads, so the helpers poll on-screen text, toasts and the first timeline
 * row. Each test uses its own account, keeping sign records apart on the server shared by the
 * class, and after stops the threads each screen leaves running.
 */
package com.prinoto.ehrapp.kayangehr;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BaiDuMapActivityTest extends AppTestBase {
    /**
     * Two fixes that the tests expect to resolve to the sites 上海总部 and 北京分公司 respectively.
     */
    static final Location SH = at(31.2304, 121.4737), BJ = at(39.9042, 116.4074);

    static Location at(double lat, double lng) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    static LocationManager gps() {
        return context().getSystemService(LocationManager.class);
    }

    /** Opens the screen as WebViewActivity does, after a login saved account and UploadImage, at the device fix. */
    static <T extends Activity> T open(Class<T> cls, String account, String upload, Location fix) throws Exception {
        return opened(cls, account, upload, fix).get();
    }

    static <T extends Activity> ActivityController<T> opened(Class<T> cls, String account, String upload, Location fix) throws Exception {
        // Upload "1" makes the screen demand a photo before signing and lets submitbtn open the
        // camera; "" signs without one.
        pref("accountstr", "account", account);
        pref("Uploadstr", "Uploadstring", upload);
        shadowOf((Application) context()).grantPermissions(ACCESS_FINE_LOCATION);
        // A null fix leaves no last known location, so the address stays empty until
        // simulateLocation.
        shadowOf(gps()).setLastKnownLocation(GPS_PROVIDER, fix);
        // setup runs the activity up to resumed; the wait then covers the timeline load, whose
        // adapter is set only after the background request returns.
        ActivityController<T> c = Robolectric.buildActivity(cls, bundleIntent(cls, "UrlString", "http://app.example/eHR/PortalMobile/Portal.aspx")).setup();
        waitFor(() -> ((ListView) c.get().findViewById(R.id.timeline)).getAdapter() != null);
        return c;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void until(Activity a, int id, String value) throws Exception {
        waitFor(() -> value.equals(text(a, id)));
    }

    static void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String row(Activity a, int id) {
        ListView list = a.findViewById(R.id.timeline);
        // An empty timeline reads as "", so a poll on a row simply keeps waiting.
        if (list.getAdapter().isEmpty()) return "";
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    /** Sign-in by an earlier visit, as the server then has it for today. */
    static void signedBefore(Class<? extends Activity> cls, String account, Location fix, String site) throws Exception {
        // A separate screen signs in first, so the next open finds a sign-in on the server for
        // today.
        Activity first = open(cls, account, "", fix);
        until(first, R.id.address, site);
        click(first, R.id.makebtn);
        toast("签到成功");
    }

    /** The screens' threads: each relocates every 30 s for 30 minutes on one of its own, and requests run on others. */
    static List<Thread> screenThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace()) if (e.getClassName().contains("MapActivity$")) threads.add(t);
        return threads;
    }

    static void stopRelocating() {
        // Interrupts each matching thread, so a screen's relocation loop is not left running into
        // the next test.
        for (Thread t : screenThreads()) t.interrupt();
    }

    @After
    public void after() {
        stopRelocating();
    }

    @Test
    public void openShowsTodayTitleLocationAndSite() throws Exception {
        // An earlier sign-in today makes the reopened screen offer sign-off and list that sign-in
        // first.
        signedBefore(BaiDuMapActivity.class, "u16", SH, "上海总部");
        BaiDuMapActivity a = open(BaiDuMapActivity.class, "u16", "", SH);
        until(a, R.id.sureBtn, str(R.string.signoff));
        until(a, R.id.address, "上海总部");
        assertTrue(text(a, R.id.timetext).startsWith(str(R.string.nowtime)));
        assertEquals("签到", row(a, R.id.kuaidi_type));
        assertEquals("站点：上海总部", row(a, R.id.kuaidi_site));
        // the sign time in the list keeps the screen's clock (GMT+8)
        String[] clock = text(a, R.id.timetext).split("[：,]|\\s(?=\\D+$)");
        LocalDateTime shown = LocalDateTime.parse(clock[2] + " " + clock[1], DateTimeFormatter.ofPattern("y-M-d H:mm"));
        LocalDateTime signed = LocalDateTime.parse(row(a, R.id.kuaidi_time), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Allowing one minute covers the clock ticking between the sign and the check.
        assertTrue(Math.abs(Duration.between(signed, shown).toMinutes()) <= 1);
        assertEquals(31.2304, a.mBaiduMap.myLocationData.latitude, 1e-6);
        assertNotNull(a.mBaiduMap.mapStatus);
    }

    @Test
    public void signInOutCancelRefreshBack() throws Exception {
        BaiDuMapActivity a = open(BaiDuMapActivity.class, "u17", "", SH);
        until(a, R.id.address, "上海总部");
        // While the remark panel is open, back is disabled; cancel closes the panel and enables
        // back again.
        click(a, R.id.sureBtn);
        assertEquals(View.VISIBLE, visibility(a, R.id.remarkview));
        assertFalse(a.findViewById(R.id.gobackbtn).isEnabled());
        click(a, R.id.cancelbtn);
        assertEquals(View.INVISIBLE, visibility(a, R.id.remarkview));
        assertTrue(a.findViewById(R.id.gobackbtn).isEnabled());
        click(a, R.id.sureBtn);
        ((EditText) a.findViewById(R.id.remarktext)).setText("早");
        click(a, R.id.makebtn);
        toast("签到成功");
        assertEquals(str(R.string.signoff), text(a, R.id.sureBtn));
        assertEquals(View.INVISIBLE, visibility(a, R.id.remarkview));
        // The remark typed before signing shows up as the first row's note.
        waitFor(() -> "备注：早".equals(row(a, R.id.kuaidi_note)));
        click(a, R.id.sureBtn);
        click(a, R.id.makebtn);
        toast("签退成功");
        assertEquals(str(R.string.signin), text(a, R.id.sureBtn));
        // Moving the fix to BJ and refreshing shows img_y until the new site arrives, then hides
        // it.
        shadowOf(gps()).setLastKnownLocation(GPS_PROVIDER, BJ);
        click(a, R.id.refreshbtn);
        assertEquals(View.VISIBLE, visibility(a, R.id.img_y));
        until(a, R.id.address, "北京分公司");
        assertEquals(View.INVISIBLE, visibility(a, R.id.img_y));
        click(a, R.id.gobackbtn);
        assertTrue(a.isFinishing());
    }

    // no network for the sign: the progress ends and the button works again; leaving the screen ends its threads
    @Test
    public void offlineSignThenLeave() throws Exception {
        for (Class<? extends Activity> cls : List.of(BaiDuMapActivity.class, GaoDeMapActivity.class)) {
            ActivityController<? extends Activity> c = opened(cls, "u21", "", SH);
            Activity a = c.get();
            until(a, R.id.address, "上海总部");
            // Clears earlier toasts so the wait below cannot match one left over from a previous
            // screen.
            ShadowToast.reset();
            offline(true);
            click(a, R.id.makebtn);
            toast(str(R.string.webwrong));
            assertEquals(View.INVISIBLE, visibility(a, R.id.img_y));
            assertTrue(a.findViewById(R.id.makebtn).isEnabled());
            // Back online before teardown, so the next class in the loop opens against the stub.
            offline(false);
            c.pause().stop().destroy();
            // Destroying the screen has to end all of its threads, the relocation thread included.
            waitFor(() -> screenThreads().isEmpty());
        }
    }

    @Test
    public void photoAsksForCameraThenOpensIt() throws Exception {
        BaiDuMapActivity a = open(BaiDuMapActivity.class, "u18", "1", SH);
        until(a, R.id.address, "上海总部");
        click(a, R.id.submitbtn);
        // The submit button only requests the permission; the camera opens after a granted result.
        assertEquals(99, shadowOf(a).getLastRequestedPermission().requestCode);
        // -1 and 0 are the values of PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED.
        a.onRequestPermissionsResult(99, new String[]{CAMERA}, new int[]{-1});
        assertEquals(str(R.string.permission), ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(99, new String[]{CAMERA}, new int[]{0});
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyCameraActivity.class.getName(), next.getComponent().getClassName());
        Bundle b = next.getBundleExtra("bundle");
        assertEquals("上海总部", b.getString("addressstring"));
        assertEquals("u18", b.getString("usernamestring"));
        // A time like H:mm, then a four-digit year with dot-separated month and day, then at least
        // one more character.
        assertTrue(b.getString("timestring").matches("\\d+:\\d\\d \\d{4}\\.\\d+\\.\\d+ .+"));
    }

    @Test
    public void signNeedsPhotoAddressAndFreshSession() throws Exception {
        // No stored photo, so the first sign attempt stops at a dialog.
        pref("imagebasestr", "imagebase", "");
        BaiDuMapActivity a = open(BaiDuMapActivity.class, "u17b", "1", null);
        click(a, R.id.makebtn);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Any non-empty photo text passes that check, so the missing address is reported next.
        pref("imagebasestr", "imagebase", "/9j/");
        click(a, R.id.makebtn);
        assertEquals(str(R.string.adressempety), ShadowToast.getTextOfLatestToast());
        shadowOf(gps()).simulateLocation(SH);
        until(a, R.id.address, "上海总部");
        click(a, R.id.makebtn);
        toast("签到成功");
        assertEquals("", pref("imagebasestr", "imagebase"));
        // the session: 30 minutes from opening the screen
        long opened = Long.parseLong(pref("nowtimestr", "nowtime"));
        // 29 minutes back is 1,740,000 ms and still inside the session, so the panel opens.
        pref("nowtimestr", "nowtime", String.valueOf(opened - 29 * 60000));
        click(a, R.id.sureBtn);
        assertEquals(View.VISIBLE, visibility(a, R.id.remarkview));
        click(a, R.id.cancelbtn);
        // At 31 minutes back the session has expired: the panel stays hidden, a session toast
        // appears, and makebtn is refused the same way.
        pref("nowtimestr", "nowtime", String.valueOf(opened - 31 * 60000));
        click(a, R.id.sureBtn);
        assertEquals(View.INVISIBLE, visibility(a, R.id.remarkview));
        assertEquals(str(R.string.session), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(a, R.id.makebtn);
        assertEquals(str(R.string.session), ShadowToast.getTextOfLatestToast());
    }
}
