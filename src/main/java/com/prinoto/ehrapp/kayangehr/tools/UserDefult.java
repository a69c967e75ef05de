/*
 * Keeps the app's persisted strings, each in its own private preferences file under one key. It
 * also holds helpers that read a stream fully, flatten JSON, derive the check server address and
 * test an end date. Writers here must match readers elsewhere by file name and key. For example,
 * LaunchActivity reads logintypestr/logintype and weburlstr/webstring directly.
 */
package com.prinoto.ehrapp.kayangehr.tools;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * 本地存储和几个公用方法
 */
public class UserDefult {

    private static void save(Context context, String name, String key, String value) {
        // commit writes synchronously, so the value is stored before the method returns and a
        // screen started right after reads it.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static void saveNameStr(Context context, String value) { save(context, "userstr", "nameStr", value); }
    public static void savePassStr(Context context, String value) { save(context, "wordstr", "passStr", value); }
    public static void saveAgreePrivacy(Context context, String value) { save(context, "privacystr", "privacy", value); }
    public static void saveAccount(Context context, String value) { save(context, "accountstr", "account", value); }
    public static void saveCoustemID(Context context, String value) { save(context, "coustemStr", "coustemid", value); }
    public static void savePushStatus(Context context, String value) { save(context, "pushststr", "pushstring", value); }
    public static void saveSucceed(Context context, String value) { save(context, "succeedstr", "succeed", value); }
    public static void saveUploadImage(Context context, String value) { save(context, "Uploadstr", "Uploadstring", value); }
    public static void saveImageInfo(Context context, String value) { save(context, "imagebasestr", "imagebase", value); }
    public static void saveNowTime(Context context, String value) { save(context, "nowtimestr", "nowtime", value); }
    public static void saveNowDay(Context context, String value) { save(context, "nowdaystr", "nowday", value); }
    public static void saveLanguage(Context context, String value) { save(context, "config", "Language", value); }
    /**
     * LaunchActivity routes on "Gesture" and "TouchID"; LoginTypeActivity stores "" for password.
     */
    public static void saveLoginType(Context context, String value) { save(context, "logintypestr", "logintype", value); }
    public static void saveWebURL(Context context, String value) { save(context, "weburlstr", "webstring", value); }
    public static void saveEndTime(Context context, String value) { save(context, "endtimestr", "endtime", value); }
    public static void saveURLIndexOne(Context context, String value) { save(context, "urlonestr", "urlone", value); }
    public static void saveURLIndexTwo(Context context, String value) { save(context, "urltwostr", "urltwo", value); }
    public static void saveURLIndexThree(Context context, String value) { save(context, "urlthreestr", "urlthree", value); }
    public static void saveURLIndexFour(Context context, String value) { save(context, "urlfourstr", "urlfour", value); }

    //读取输入流的全部字节
    public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 only at end of stream; each pass copies just the len bytes it got, which
        // may be fewer than 1024.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        // The stream is closed after a full read, but not when read throws.
        inStream.close();
        return outStream.toByteArray();
    }

    //JSON对象的第一层转成Map，数组和对象的值为其JSON文本
    public static Map<String, String> getMapForJson(String jsonStr) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives numbers and nested values as text, so {"a":1,"b":[2]} maps a to
                // "1" and b to "[2]".
                map.put(key, jsonObject.optString(key));
            }
        } catch (Exception e) {
            // Unparseable or null input leaves the map empty, because the constructor throws
            // before any key is read.
            e.printStackTrace();
        }
        return map;
    }

    //门户地址旁的AppCheckServer地址
    public static String selectLoginString(String url) {
        // Case is ignored only in the search: …/eHR/PortalMobile/Portal.aspx gives
        // …/eHR/AppCheckServer, and the prefix keeps its own case.
        int index = url.toLowerCase(Locale.ROOT).indexOf("portalmobile");
        if (index >= 0) {
            return url.substring(0, index) + "AppCheckServer";
        }
        // Without that segment, the query and fragment are dropped and the path is kept up to its
        // last slash: …/eHR/Login.aspx?x=1 gives …/eHR/AppCheckServer.
        String path = url.split("[?#]", 2)[0];
        int host = path.indexOf("://");
        int slash = path.lastIndexOf('/');
        // A slash at or before host+2 belongs to the scheme, so a bare scheme and host get a slash
        // appended before AppCheckServer.
        path = slash > host + 2 ? path.substring(0, slash + 1) : path + "/";
        return path + "AppCheckServer";
    }

    //授权到期日(yyyy-MM-dd)不早于今天返回"0000"，已过期或无法识别返回"1111"
    public static String makeSureEndTime(String endDate) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setLenient(false);
            // Only the first ten characters are parsed, so a trailing time is ignored. Non-lenient
            // parsing rejects impossible fields, and a shorter or null string throws; all of these
            // give "1111".
            Date end = format.parse(endDate.substring(0, 10));
            // Formatting now and parsing it back drops the time of day, so an end date equal to
            // today is not before today and gives "0000".
            Date today = format.parse(format.format(new Date()));
            return end.before(today) ? "1111" : "0000";
        } catch (Exception e) {
            return "1111";
        }
    }
}
