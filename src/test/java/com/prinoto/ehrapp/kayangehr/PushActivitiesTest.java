/*
 * Checks that both notification entry screens, OpenMsgActivity for JPush's own channel and
 * PushMsglActivity for vendor channels, read the push extras and reopen WebViewActivity with the
 * right address. Every case goes through tap. It saves a portal address and an account, opens a
 * portal WebViewActivity and then the push screen. The push screen must then clear the badge,
 * finish itself and the old portal, and start a new WebViewActivity marked pushmessage. Expected
 * addresses are MSG for msg_type 0, OPEN for msg_type 1, and the saved portal when the type or the
 * whole extra is missing.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prinoto.ehrapp.kayangehr.tools.AESJava;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.jpush.android.api.JPushInterface;

public class PushActivitiesTest extends AppTestBase {
    static final String PORTAL = "http://app.example/eHR/PortalMobile/Portal.aspx";
    static final String T0 = "{\"msg_type\":\"0\",\"msg_id\":\"42\"}";
    static final String T1 = "{\"msg_type\":\"1\",\"open_url\":\"http://app.example/eHR/Msg.aspx?id=7\"}";
    /**
     * The msg_id of T0 is encrypted with the same key and IV as aes uses, so this string only
     * matches if the push screen encrypts the id the same way.
     */
    static final String MSG = "http://app.example/eHR/JPushMsg?msgid=" + aes("42") + "&source=app";
    /**
     * T1's open_url is percent-encoded as targetUrl, with ':' as %3A, '/' as %2F, '?' as %3F and
     * '=' as %3D. The saved account follows, encrypted.
     */
    static final String OPEN = "http://app.example/eHR/AppPushMessage?targetUrl=http%3A%2F%2Fapp.example%2FeHR%2FMsg.aspx%3Fid%3D7&account=" + aes("zhang");

    static String aes(String s) {
        return AESJava.Encrypt(s, "YOUR_AES_KEY_16B", "0392039203920300");
    }

    // taps a notification with the portal open; the push screen replaces it with the message page
    void tap(Class<? extends Activity> cls, Intent intent, String url) throws Exception {
        pref("weburlstr", "webstring", PORTAL);
        pref("accountstr", "account", "zhang");
        // Starting at 3 makes the later check for 0 prove the push screen reset the badge, since
        // the JPush class here only stores the number it is given.
        JPushInterface.badgeNumber = 3;
        WebViewActivity old = Robolectric.buildActivity(WebViewActivity.class, bundleIntent(WebViewActivity.class,
                "urlstring", PORTAL, "logintype", "", "urlAdress", "")).setup().get();
        Activity a = Robolectric.buildActivity(cls, intent.setClass(context(), cls)).setup().get();
        assertEquals(0, JPushInterface.badgeNumber);
        // The test waits until the push screen is finishing before it checks the old portal and
        // the intent that screen started.
        waitFor(a::isFinishing);
        assertTrue(old.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The new WebViewActivity gets its arguments as a Bundle under the extra named bundle,
        // with the same keys the portal above is opened with.
        Bundle b = next.getBundleExtra("bundle");
        assertEquals("pushmessage", b.getString("urlAdress"));
        assertEquals(url, b.getString("urlstring"));
    }

    // JPush channel: msg_type 0, 1 and none; no extras at all
    @Test
    public void openMsg() throws Exception {
        tap(OpenMsgActivity.class, new Intent().putExtra(JPushInterface.EXTRA_EXTRA, T0), MSG);
        tap(OpenMsgActivity.class, new Intent().putExtra(JPushInterface.EXTRA_EXTRA, T1), OPEN);
        // An empty JSON object has no msg_type, so the screen falls back to the saved portal
        // address, just as with no extra at all in the next line.
        tap(OpenMsgActivity.class, new Intent().putExtra(JPushInterface.EXTRA_EXTRA, "{}"), PORTAL);
        tap(OpenMsgActivity.class, new Intent(), PORTAL);
    }

    // vendor channel: n_extras in the JMessageExtra JSON or in the intent's data; neither
    @Test
    public void pushMsg() throws Exception {
        tap(PushMsglActivity.class, new Intent().putExtra("JMessageExtra", "{\"n_extras\":" + T0 + "}"), MSG);
        // Here n_extras arrives as the intent's data string instead of the JMessageExtra extra,
        // and the screen must read it from there too.
        tap(PushMsglActivity.class, new Intent().setData(Uri.parse("{\"n_extras\":" + T1 + "}")), OPEN);
        tap(PushMsglActivity.class, new Intent().putExtra("JMessageExtra", "{\"n_extras\":{}}"), PORTAL);
        tap(PushMsglActivity.class, new Intent(), PORTAL);
    }
}
