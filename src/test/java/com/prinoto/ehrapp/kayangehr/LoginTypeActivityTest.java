/*
 * Checks the three login-type buttons. Gesture moves on to gesture setup. Fingerprint is accepted
 * only when a sensor with an enrolled print exists. Password resets the stored type. Each click
 * builds a new activity, but the stored type carries over between them, so the order of the checks
 * matters.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

public class LoginTypeActivityTest extends AppTestBase {
    static final String PORTAL = "http://app.example/eHR/PortalMobile/Portal.aspx";

    /**
     * The portal address goes in under the key UrlString, while the gesture screen is expected to
     * receive it under urlstring.
     */
    LoginTypeActivity click(int id) {
        LoginTypeActivity a = Robolectric.buildActivity(LoginTypeActivity.class,
                bundleIntent(LoginTypeActivity.class, "UrlString", PORTAL)).setup().get();
        a.findViewById(id).performClick();
        return a;
    }

    // gesture opens the gesture setting, fingerprint only with a sensor, password only clears the type
    @Test
    public void chooseLoginType() {
        LoginTypeActivity a = click(R.id.gesturebtn);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyGestureActivity.class.getName(), next.getComponent().getClassName());
        Bundle b = next.getBundleExtra("bundle");
        assertEquals(PORTAL, b.getString("urlstring"));
        assertEquals("setting", b.getString("type"));
        assertTrue(a.isFinishing());

        // With no sensor the screen stays open, shows the fingerprint message and stores no type.
        assertFalse(click(R.id.fingerbtn).isFinishing());
        assertEquals(str(R.string.fingerprint), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("logintypestr", "logintype"));
        ShadowFingerprintManager fm = Shadow.extract(context().getSystemService(FingerprintManager.class));
        // A detected sensor with one enrolled print lets the choice finish and store TouchID.
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        assertTrue(click(R.id.fingerbtn).isFinishing());
        assertEquals("TouchID", pref("logintypestr", "logintype"));

        // Coming right after TouchID was stored, this shows that the password choice actively
        // clears the type.
        assertTrue(click(R.id.passwordbtn).isFinishing());
        assertEquals("", pref("logintypestr", "logintype"));
    }
}
