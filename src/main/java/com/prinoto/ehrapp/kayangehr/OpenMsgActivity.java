/*
 * Shows a splash screen when the app is opened from a push notification, then after two seconds
 * forwards the user to WebViewActivity and closes itself. onCreate reads the stored web URL and
 * account, encrypts the account, and copies msg_type, msg_id and open_url from the push extras
 * into fields. A background thread started at the end of onCreate reads those fields to choose the
 * target URL. A local broadcast receiver is registered in onCreate and removed in onDestroy.
 */
package com.prinoto.ehrapp.kayangehr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.prinoto.ehrapp.kayangehr.tools.AESJava;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class OpenMsgActivity extends InstrumentedActivity {
    /**
     * Set to false by the first ACTION_DOWN in onTouchEvent.
     */
    protected boolean _active = true;

    private String webUrlStr = null;

    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Only broadcasts with this action, sent through LocalBroadcastManager inside this process,
     * reach MessageReceiver.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "cn.jiguang.demo.jpush" +
            ".MESSAGE_RECEIVED_ACTION";

    /**
     * Static, so it is shared by every instance; true between onResume and onPause.
     */
    public static boolean isForeground = false;

    /**
     * Holds the extras string of the latest matching broadcast, written by MessageReceiver.
     */
    private  String  MSG_EXTRAS=null;

    /**
     * Key and IV passed to AESJava.Encrypt for both the account and the message id.
     */
    private static final String Key = "YOUR_AES_KEY_16B";//密钥
    private static final String IVParameter = "0392039203920300";//偏移量  16位的字符

    /**
     * Set only when msg_type is "0" and msg_id is not empty; read later by the launch thread.
     */
    private String MSG_id = null;

    private String MSG_type = null;

    /**
     * Set only when msg_type is "1" and open_url is not empty.
     */
    private String OpenUrl = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);



        //  取消系统标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //方向不为横向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must follow requestWindowFeature, because window features cannot be requested once
        // content has been set.
        setContentView(R.layout.activity_open_msg);

        registerMessageReceiver();

        // Reapplies the device's default locale to the resource configuration so resources resolve
        // in that language.
        Locale mylocale = Locale.getDefault();
        Resources res = getResources(); // 获得res资源对象
        DisplayMetrics dm = res.getDisplayMetrics(); // 获得屏幕参数：主要是分辨率，像素等。
        Configuration conf = res.getConfiguration(); // 获得设置对象
        conf.locale = mylocale;

        res.updateConfiguration(conf, dm);

        SharedPreferences sharedweb = getSharedPreferences("weburlstr", MODE_PRIVATE);
        // Empty when nothing is stored; used as-is when the push carries no message type.
        webUrlStr = sharedweb.getString("webstring", "");

        SharedPreferences shared = getSharedPreferences("accountstr", MODE_PRIVATE);
        String account = shared.getString("account", "");//读取账号

        // Computed once on the UI thread and captured by the launch thread; the type "1" branch
        // tests this encrypted value, not the raw account.
        String accountEN = AESJava.Encrypt(account, Key, IVParameter); //加密

        //  设置角标为0
        JPushInterface.setBadgeNumber(this,0);
        Intent intent = getIntent();

        if (null != intent && null != intent.getExtras()) {

            Bundle bundle = getIntent().getExtras();
            // JPush's custom extras for the notification, as a JSON string that
            // UserDefult.getMapForJson turns into a map.
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);


            Map<String, String> map = UserDefult.getMapForJson(extras);

            String MSG_typestr =  map.get("msg_type");
            String open_url =  map.get("open_url");
            String msg_id =  map.get("msg_id");

            // Example: msg_type "0" with msg_id "15" keeps the id, and msg_type "1" keeps
            // open_url. Any other type, such as "2", keeps neither, so the launch thread matches
            // no branch and passes a null URL.
            if("0".equals(MSG_typestr)){
                if(!"".equals(msg_id)){
                    MSG_id = msg_id;
                }

            }else if("1".equals(MSG_typestr)){

                if(!"".equals(open_url)){
                    OpenUrl = open_url;
                }
            }

            // Stored whichever branch ran; a map without msg_type leaves it null, which sends the
            // thread to the stored web URL.
            MSG_type = MSG_typestr;


        }

        // The two-second wait runs off the UI thread so the splash layout stays drawn.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(2000);

                    Intent intent ;
                    Bundle bundle = new Bundle();
                    String URLString = null;

                    // Finishes any open WebViewActivity so the one started below replaces it.
                    if(WebViewActivity.instance!=null){
                        WebViewActivity.instance.finish();


                    }

                    // The branches below swap the AppCheckServer part of this string for another
                    // endpoint name. For type "0", .../AppCheckServer becomes .../JPushMsg.
                    String apploginstr = UserDefult.selectLoginString(webUrlStr);

                    intent = new Intent();
                    intent.setClass(OpenMsgActivity.this, WebViewActivity.class);

                    if("".equals(MSG_type)||MSG_type==null){

                        URLString = webUrlStr;

                    }else if ("0".equals(MSG_type)) {
                        if("".equals(MSG_id)){

                        }else {
                            String  notiurlStr= apploginstr.replace("AppCheckServer", "JPushMsg");
                            String msgidStr = AESJava.Encrypt(MSG_id, Key, IVParameter); //加密
                            // The encrypted id is appended without URL encoding.
                            URLString = notiurlStr+"?msgid="+msgidStr+"&source=app";
                        }

                    }else if ("1".equals(MSG_type)) {

                        // If either value is empty, no URL is built and URLString stays null.
                        if("".equals(OpenUrl)||"".equals(accountEN)){

                        }else {
                            String  noticurlStr= apploginstr.replace("AppCheckServer", "AppPushMessage");
                           
                            // OpenUrl is encoded because it is a whole URL placed inside a query
                            // value; accountEN is appended as is.
                            URLString = noticurlStr+"?targetUrl="+encodeQueryValue(OpenUrl)+"&account="+accountEN;
                        }
                    }

                    // All values travel nested in one Bundle under the key "bundle"; urlstring may
                    // be null.
                    bundle.putString("logintype", "");
                    bundle.putString("urlAdress", "pushmessage");
                    bundle.putString("urlstring", URLString);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);

                } catch (InterruptedException e) {
                    e.printStackTrace();


                } finally {
                    // Runs even after an interrupt, so this screen always closes, though
                    // WebViewActivity is then not started.
                    finish();

                }
            }
        }.start();
    }

    /**
     * Null passes through, and string concatenation then writes it as "null". UTF-8 is always
     * supported, so the raw-value fallback is not expected. Example: "a b&c" becomes "a+b%26c".
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Consumes every touch by returning true; only a press clears _active.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate so the local broadcast manager drops its
        // reference to this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    public void registerMessageReceiver() {
        mMessageReceiver = new OpenMsgActivity.MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    private MessageReceiver mMessageReceiver;

    /**
     * Non-static inner class, so it writes this activity's MSG_EXTRAS directly.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {

                    // Any exception while reading the broadcast is ignored, leaving the previous
                    // value.
                    MSG_EXTRAS  =  intent.getStringExtra(KEY_EXTRAS);
                }
            } catch (Exception e) {
            }
        }
    }

}
