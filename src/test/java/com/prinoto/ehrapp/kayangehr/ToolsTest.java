/*
 * Checks the static helpers in UserDefult and AESJava without any activity: the login-check
 * address derived from a portal address, the licence end-date verdict, JSON-to-map flattening, and
 * the AES round trip.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.junit.Assert.assertEquals;

import com.prinoto.ehrapp.kayangehr.tools.AESJava;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Map;

public class ToolsTest extends AppTestBase {

    // the AppCheckServer address beside a portal address
    @Test
    public void selectLoginString() {
        // Both the PortalMobile page and Login.aspx, with its query and fragment, map to the same
        // eHR/AppCheckServer address, while a bare host just gains /AppCheckServer.
        assertEquals("http://app.example/eHR/AppCheckServer", UserDefult.selectLoginString("http://app.example/eHR/PortalMobile/AppLogin.aspx"));
        assertEquals("http://app.example/eHR/AppCheckServer", UserDefult.selectLoginString("http://app.example/eHR/Login.aspx?a=1#b"));
        assertEquals("http://app.example/AppCheckServer", UserDefult.selectLoginString("http://app.example"));
    }

    // licence end date: ended, today, later, unreadable
    @Test
    public void makeSureEndTime() {
        LocalDate today = LocalDate.now();
        // As asserted, yesterday gives 1111, and today and tomorrow give 0000, even with a time
        // part. An impossible month 13 and null both give 1111, so unreadable input counts as
        // ended.
        assertEquals("1111", UserDefult.makeSureEndTime(today.minusDays(1).toString()));
        assertEquals("0000", UserDefult.makeSureEndTime(today.toString()));
        assertEquals("0000", UserDefult.makeSureEndTime(today.plusDays(1) + "T00:00:00"));
        assertEquals("1111", UserDefult.makeSureEndTime("2099-13-45"));
        assertEquals("1111", UserDefult.makeSureEndTime(null));
    }

    @Test
    public void getMapForJsonKeepsArrayText() {
        // msg holds an array, and the map keeps it as its JSON text instead of a parsed value, so
        // every value comes back as a String.
        Map<String, String> map = UserDefult.getMapForJson("{\"Code\":\"1\",\"msg\":[{\"a\":1},2]}");
        assertEquals("1", map.get("Code"));
        assertEquals("[{\"a\":1},2]", map.get("msg"));
    }

    // round trip with LoginActivity's key and IV; empty text -> ""
    @Test
    public void aesRoundTrip() {
        String key = "YOUR_16_BYTE_KEY", iv = "0392039203920300";
        String text = "http://app.example/eHR/PortalMobile/AppLogin.aspx?账号=1";
        assertEquals(text, AESJava.Decrypt(AESJava.Encrypt(text, key, iv), key, iv));
        // Empty input gives an empty string, not a cipher block.
        assertEquals("", AESJava.Encrypt("", key, iv));
    }
}
