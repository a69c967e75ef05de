/*
 * Robolectric tests for the AMap sign-in screen. They cover opening it at coordinates where no
 * site matches, signing in through the remark panel, refreshing after the GPS fix moves, going
 * back, and the location and camera permission answers that lead to the photo screen. Site
 * coordinates SH and BJ and most helpers come from the static members of BaiDuMapActivityTest and
 * from AppTestBase.
 */
package com.prinoto.ehrapp.kayangehr;

import static android.Manifest.permission.CAMERA;
import static android.location.LocationManager.GPS_PROVIDER;
import static com.prinoto.ehrapp.kayangehr.BaiDuMapActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;

import com.amap.api.maps.MapView;

import org.junit.After;
import org.junit.Test;

public class GaoDeMapActivityTest extends AppTestBase {
    /**
     * Coordinates that match no site, so the expected address is each coordinate to five decimals
     * (12.0 becomes 12.00000) followed by the 附近 suffix.
     */
    static final Location SEA = at(12.0, 34.0);

    @After
    public void after() {
        stopRelocating();
    }

    @Test
    public void openShowsTodayTitleLocationAndAddressWithoutSite() throws Exception {
        // Records an earlier sign-in for this user at SEA, so on opening the main button is
        // expected to read signoff at once.
        signedBefore(GaoDeMapActivity.class, "g16", SEA, "12.00000, 34.00000附近");
        GaoDeMapActivity a = open(GaoDeMapActivity.class, "g16", "", SEA);
        toast("未匹配站点");
        until(a, R.id.sureBtn, str(R.string.signoff));
        assertEquals("12.00000, 34.00000附近", row(a, R.id.kuaidi_address));
        assertEquals("站点：", row(a, R.id.kuaidi_site));
        // The map's own location layer must be switched on.
        assertTrue(((MapView) a.findViewById(R.id.gaodemap)).getMap().myLocationEnabled);
    }

    @Test
    public void signInCancelRefreshBack() throws Exception {
        GaoDeMapActivity a = open(GaoDeMapActivity.class, "g17", "", SH);
        until(a, R.id.address, "上海总部");
        click(a, R.id.sureBtn);
        assertEquals(View.VISIBLE, visibility(a, R.id.remarkview));
        click(a, R.id.cancelbtn);
        assertEquals(View.INVISIBLE, visibility(a, R.id.remarkview));
        click(a, R.id.makebtn);
        toast("签到成功");
        assertEquals(str(R.string.signoff), text(a, R.id.sureBtn));
        waitFor(() -> "站点：上海总部".equals(row(a, R.id.kuaidi_site)));
        // Moving the last known GPS fix to BJ makes the refresh resolve to a different site,
        // showing that it re-reads the location.
        shadowOf(gps()).setLastKnownLocation(GPS_PROVIDER, BJ);
        click(a, R.id.refreshbtn);
        until(a, R.id.address, "北京分公司");
        click(a, R.id.gobackbtn);
        assertTrue(a.isFinishing());
    }

    @Test
    public void photoAsksForCameraThenOpensIt() throws Exception {
        GaoDeMapActivity a = open(GaoDeMapActivity.class, "g18", "1", SH);
        until(a, R.id.address, "上海总部");
        // a dismissed permission dialog answers with empty arrays
        a.onRequestPermissionsResult(100, new String[0], new int[0]);
        // Request code 100 is the location request; an empty answer shows the location message.
        toast(str(R.string.location));
        // Request code 99 is the camera request; an empty answer only shows the permission message
        // and starts nothing.
        a.onRequestPermissionsResult(99, new String[0], new int[0]);
        toast(str(R.string.permission));
        click(a, R.id.submitbtn);
        // A grant for code 99 after the submit tap starts MyCameraActivity. Here 0 is
        // PERMISSION_GRANTED. The resolved address and the user name travel in the bundle extra.
        a.onRequestPermissionsResult(99, new String[]{CAMERA}, new int[]{0});
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyCameraActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("上海总部", next.getBundleExtra("bundle").getString("addressstring"));
        assertEquals("g18", next.getBundleExtra("bundle").getString("usernamestring"));
    }
}
