/*
 * Tests MyGestureActivity in two modes. In setting mode, two equal drawings store the gesture and
 * the Gesture login type. In check mode, the stored gesture opens the portal and repeated misses
 * clear it. draw() feeds touch events straight to the lock view and reads the hint shown
 * afterwards; next() checks and consumes the portal intent.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MyGestureActivityTest extends AppTestBase {
    static final String PORTAL = "http://app.example/eHR/PortalMobile/Portal.aspx";

    /**
     * type picks the mode, setting or check; the portal address is the fixed PORTAL.
     */
    MyGestureActivity start(String type) {
        return Robolectric.buildActivity(MyGestureActivity.class,
                bundleIntent(MyGestureActivity.class, "urlstring", PORTAL, "type", type)).setup().get();
    }

    // drags a finger over the Lock9View's node centres, then lifts it; returns the hint text
    static String draw(MyGestureActivity a, int... nodes) {
        View v = a.findViewById(R.id.lock_9_view);
        float x = 0, y = 0;
        for (int i = 0; i <= nodes.length; i++) {
            if (i < nodes.length) {
                // Nodes 1 to 9 run row by row, and node n sits in column (n-1)%3 and row (n-1)/3,
                // touched at the cell centre. Example, node 6: column 2, row 1, so x = 2.5*width/3
                // and y = 1.5*height/3.
                x = ((nodes[i] - 1) % 3 + 0.5f) * v.getWidth() / 3;
                y = ((nodes[i] - 1) / 3 + 0.5f) * v.getHeight() / 3;
            }
            // The extra last pass reuses the final node's coordinates for the lift; the first
            // event presses and the rest drag.
            int action = i == nodes.length ? MotionEvent.ACTION_UP : i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        return ((TextView) a.findViewById(R.id.hint_desc_tv)).getText().toString();
    }

    static Intent next(MyGestureActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PORTAL, next.getBundleExtra("bundle").getString("urlstring"));
        // Opening the portal also closes this screen.
        assertTrue(a.isFinishing());
        return next;
    }

    // two equal drawings save the gesture and the login type
    @Test
    public void settingSavesGesture() {
        MyGestureActivity a = start("setting");
        assertEquals(str(R.string.patternagain), draw(a, 1, 2, 3, 6));
        assertEquals(str(R.string.gestureSucc), draw(a, 1, 2, 3, 6));
        // The gesture is stored as the node numbers in drawn order.
        assertEquals("1236", pref("spref", "password"));
        assertEquals("Gesture", pref("logintypestr", "logintype"));
        assertTrue(a.isFinishing());
    }

    // short drawings (first or second) and unequal drawings start over
    @Test
    public void settingShortOrUnequal() {
        MyGestureActivity a = start("setting");
        // Three nodes are too few, and nothing is kept as a first drawing.
        assertEquals(str(R.string.pointsredraw), draw(a, 1, 2, 3));
        assertEquals("", pref("spref", "tmp_password"));
        draw(a, 1, 5, 9, 8);
        // Four nodes are enough and are kept as the first drawing until confirmed.
        assertEquals("1598", pref("spref", "tmp_password"));
        // A short second drawing also throws away the first one.
        assertEquals(str(R.string.pointsredraw), draw(a, 1, 5));
        assertEquals("", pref("spref", "tmp_password"));
        draw(a, 1, 5, 9, 8);
        // An unequal confirmation drops the first drawing, saves nothing, and leaves the screen
        // open.
        assertEquals(str(R.string.inconsistent), draw(a, 1, 5, 9, 6));
        assertEquals("", pref("spref", "tmp_password"));
        assertEquals("", pref("spref", "password"));
        assertFalse(a.isFinishing());
    }

    // the right drawing opens the portal with logintype "logintype"; OtherWay opens the plain portal
    @Test
    public void checkOpensPortal() {
        pref("spref", "password", "1236");
        MyGestureActivity a = start("check");
        assertEquals(str(R.string.Welcomeback), draw(a, 1, 2, 3, 6));
        // A matching drawing passes logintype as logintype, while the OtherWay button passes it
        // empty.
        assertEquals("logintype", next(a).getBundleExtra("bundle").getString("logintype"));
        a = start("check");
        a.findViewById(R.id.loginBtn).performClick();
        assertEquals("", next(a).getBundleExtra("bundle").getString("logintype"));
    }

    // five misses clear the gesture and open the plain portal
    @Test
    public void fiveMissesClear() {
        pref("spref", "password", "1236");
        MyGestureActivity a = start("check");
        for (int left = 4; left > 0; left--) {
            // Each miss shows the remaining tries, counting 4 down to 1, and starts no screen.
            assertEquals(str(R.string.remaining) + left, draw(a, 1, 2, 3, 5));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
        draw(a, 1, 2, 3, 5);
        // On the fifth miss the tries-left hint gives way to a toast, and the portal opens without
        // the gesture login type.
        assertEquals(str(R.string.wronggesture), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("spref", "password"));
        assertNotEquals("logintype", next(a).getBundleExtra("bundle").getString("logintype"));
    }

    // the fifth try is still compared: the right drawing after four misses opens the portal
    @Test
    public void rightOnFifthTry() {
        pref("spref", "password", "1236");
        MyGestureActivity a = start("check");
        // Four misses leave exactly one try.
        for (int i = 0; i < 4; i++) {
            draw(a, 1, 2, 3, 5);
        }
        assertEquals(str(R.string.Welcomeback), draw(a, 1, 2, 3, 6));
        assertEquals("logintype", next(a).getBundleExtra("bundle").getString("logintype"));
    }
}
