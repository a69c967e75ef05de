/*
 * Starts LaunchActivity the way the home screen does, once per stored preference pair, and checks
 * which screen it opens next and what its bundle carries.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchActivityTest extends AppTestBase {

    /**
     * Writes both preferences before building a fresh activity, so each call sees only its own
     * values, then returns the first intent it started.
     */
    private Intent launch(String type, String web) {
        pref("logintypestr", "logintype", type);
        pref("weburlstr", "webstring", web);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return shadowOf(Robolectric.buildActivity(LaunchActivity.class, main).setup().get()).getNextStartedActivity();
    }

    // the launcher routes by the saved login type and portal address
    @Test
    public void routesBySavedLoginType() {
        String web = "http://app.example/eHR/PortalMobile/Portal.aspx";
        // Gesture leads to the gesture screen in check mode, carrying the portal address.
        Intent i = launch("Gesture", web);
        Bundle b = i.getBundleExtra("bundle");
        assertEquals(MyGestureActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("check", b.getString("type"));
        assertEquals(web, b.getString("urlstring"));
        // TouchID skips the gesture check and opens the portal with logintype set to the literal
        // string logintype.
        i = launch("TouchID", web);
        b = i.getBundleExtra("bundle");
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("logintype", b.getString("logintype"));
        assertEquals(web, b.getString("urlstring"));
        // An empty type or an empty address each falls back to the login screen.
        assertEquals(LoginActivity.class.getName(), launch("", web).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), launch("Gesture", "").getComponent().getClassName());
    }
}
