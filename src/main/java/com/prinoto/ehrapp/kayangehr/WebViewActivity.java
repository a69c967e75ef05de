/*
 * Hosts a WebView portal and connects it to native features: login routing, a JavaScript bridge,
 * file picking, QR scanning, calls, mail, location and push registration. onCreate configures the
 * WebView and builds ArgumentStr from the device ID, language and Wi-Fi data. buildTheUrl then
 * picks the start URL from the launching Intent and the stored login type, and composingTheUrl
 * appends the arguments before initLoadtheWeView loads the page. Page callbacks read cookies and
 * URL parameters, and these fill in the account, the language and the push alias. Permission
 * results and activity results carry on work that was paused for a runtime prompt or another
 * activity.
 */
package com.prinoto.ehrapp.kayangehr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.prinoto.ehrapp.kayangehr.biometriclib.BiometricPromptManager;
import com.prinoto.ehrapp.kayangehr.tools.AESJava;
import com.prinoto.ehrapp.kayangehr.tools.ProgressView;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;
import com.zxing.activity.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class WebViewActivity extends Activity {
    /**
     * Holds the most recently created instance, assigned in onCreate, so other code can reach the
     * running activity through the class.
     */
    public static WebViewActivity instance = null;
    private WebView webView;
    /**
     * Back-key state for onKeyDown: 0 is normal, 1 and 3 mean the exit hint has been shown, and 2
     * is set after a load error so the next back press at the start of history goes to the system.
     */
    private int webindex = 0;
    /**
     * URLStr is the base address taken from the Intent bundle and is kept unchanged. URLString is
     * the last address that was built with arguments and loaded.
     */
    private String URLStr = "";
    private String URLString = "";
    private String VersionStr = "";
    /**
     * Query arguments appended to every composed URL, to scanned URLs and to the SSO login URL.
     */
    private String ArgumentStr = "";
    /**
     * URL of the page that most recently started loading; onKeyDown compares it with URLStr to
     * tell whether the user is back on the start page.
     */
    private String StatusURL;
    private LinearLayout ErrorView;
    private String SSID;
    private String BSSID;
    private LinearLayout BackView;
    private String NET_SessionId = "";
    /**
     * Counts how many times an applogin.aspx page has started loading; the UUID cookie repair runs
     * only on the second time.
     */
    private int Sessionindex = 0;
    private String UserAuth;
    /**
     * Used with IVParameter by AESJava to encrypt the Wi-Fi name and the stored account, and to
     * decrypt the client key read from cookies or the URL.
     */
    private static final String Key = "kayangappaeskey8";
    private static final String IVParameter = "0392039203920300";
    private static final int COARSE_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 111; //电话权限
    private static final int MY_PERMISSIONS_REQUEST_SEND_SMS = 222; //发送消息权限
    private String DeviceVerStr;
    private String ClientLGID;
    /**
     * mUploadMsg holds the single-URI file callback from the openFileChooser overloads, and
     * mUploadCallbackAboveL holds the multi-URI callback from onShowFileChooser; each is cleared
     * after it is answered.
     */
    private ValueCallback<Uri> mUploadMsg;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private final static int FILE_SELECT_CODE = 0;
    private ProgressView progressView;
    /**
     * Holds the URL of the last navigation, whatever it was, so the permission result handler can
     * still extract the number after the runtime prompt returns.
     */
    private String phoneNumber;
    private static final int CAMERAInt = 200; //相机权限
    private String uuidstring;
    private String JPushClientKey;
    private static final String TAG_EXIT = "exit";

    private String registrationID;
    private static final int MSG_SET_ALIAS = 1001;
    /**
     * Tag set from the last setAliasAndTags call; the retry Handler reads it again when it resends
     * the alias.
     */
    private Set<String> setTags;
    /**
     * Decrypted account name from onPageFinished; downloads append it to their URL as the account
     * parameter.
     */
    private String AccountName = "";

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView adds content, so this call
        // and the orientation lock come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去标题
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//设置竖屏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Assigned here, before any page loads, so the static reference is in place by the time
        // the page or other components can call back.
        instance = this;
        // 适配Android 9系统限制隐藏api使用权
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            closeAndroidPDialog();
        }
        //获取ssid与bssid
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Only the SSID is encrypted. The BSSID goes into the query unchanged and is added only
        // when both values are present.
        SSID = AESJava.Encrypt(wifiInfo.getSSID(), Key, IVParameter);
        BSSID = wifiInfo.getBSSID();
        BackView = findViewById(R.id.layoutback);
        ErrorView = findViewById(R.id.layoutError);
        TextView userName = findViewById(R.id.textload);
        userName.setText(getResources().getString(R.string.noticetitle) + "\n" +
                getResources().getString(R.string.reson1) + "\n" +
                getResources().getString(R.string.reson2) + "\n" +
                getResources().getString(R.string.reson3));
        webView = findViewById(R.id.webView);
        WebSettings webSetting = webView.getSettings();
        //配置进度条样式
        progressView = new ProgressView(this);
        // The progress bar is 3dp tall, converted by dp2px; at density 2.0 this gives (int)(3*2+1)
        // = 7 px.
        progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(this, 3)));
        progressView.setColor(getResources().getColor(R.color.maincolor));
        progressView.setProgress(10);
        // The bar is added as a child of the WebView, so it draws over the top edge of the page
        // instead of taking its own row in the layout.
        webView.addView(progressView);
        // 使用javascript
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置可以访问本地文件
        webSetting.setAllowFileAccess(true);
        // 设置可以支持缩放
        webSetting.setBuiltInZoomControls(true);
        //默认缓存模式
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSetting.setAppCachePath(appCachePath);
        //设置开启缓存模式
        webSetting.setAppCacheEnabled(true);
        //支持内容重新布局
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setUseWideViewPort(true);
        //设置启用数据库
        webSetting.setDatabaseEnabled(true);
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        //启用地理定位
        webSetting.setGeolocationEnabled(true);
        //设置定位数据库路径
        webSetting.setGeolocationDatabasePath(dir);
        // 开启 DOM storage API 功能
        webSetting.setDomStorageEnabled(true);
        //是否保存密码
        webSetting.setSavePassword(true);
        //开启保存表单数据
        webSetting.setSaveFormData(true);
        // 设置支持缩放
        webSetting.setSupportZoom(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of page content stays off on KitKat and above.
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // 与js交互
        webView.addJavascriptInterface(new JavaScriptMethods(this, webView), "androidAttendance");
        uuidstring = makeTheUUID();//获取uuid
        VersionStr = getVersionCode(this);//获取版本号
        DeviceVerStr = "Android" + Build.VERSION.RELEASE;
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage() + "-" + locale.getCountry();
        // A language saved earlier, either from a page URL in onPageFinished or by other code
        // through UserDefult, takes priority over the device locale.
        ClientLGID = getSharedPreferences("config", Context.MODE_PRIVATE).getString("Language", "");
        //判断语言环境是不是空的 为第一次进入
        if (TextUtils.isEmpty(ClientLGID)) {
            //判断语言环境是否为中文
            if (lang.contains("zh")) {
                //为简体字
                ClientLGID = "2052";
                if (lang.contains("HK") || lang.contains("TW")) {
                    //为港台繁体
                    ClientLGID = "1033";
                }
            } else {
                //为英文
                ClientLGID = "1033";
            }
        }
        //参数
        ArgumentStr = "UUID=" + uuidstring + "&ClientLGID=" + ClientLGID + "&V=" + DeviceVerStr + "_" + VersionStr;
        // Both the encrypted SSID and the BSSID must be non-null and non-empty; otherwise the
        // Wi-Fi parameters are left out.
        if (!"".equals(BSSID) && BSSID != null && !"".equals(SSID) && SSID != null) {
            ArgumentStr += "&WIFIName=" + SSID + "&WIFIMac=" + BSSID;
        }
        // URL building runs last because it depends on ArgumentStr, uuidstring and the WebView
        // settings prepared above.
        buildTheUrl();
    }

    /**
     * 删除所有cookies
     *
     * @param context
     */
    private void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    private void closeAndroidPDialog() {
        try {
            // Exceptions from either reflective block are printed and ignored, so when these
            // members are missing startup carries on unchanged.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Sets mHiddenApiWarningShown on the current ActivityThread to true, so the platform
            // treats its hidden-API warning as already shown.
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    private void buildTheUrl() {
        // Expects the launching Intent to carry a "bundle" extra with the keys urlAdress,
        // logintype, urlstring and registrationID.
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        String pushmesg = bundle.getString("urlAdress");
        String logintype = bundle.getString("logintype");
        URLStr = bundle.getString("urlstring");
        registrationID = bundle.getString("registrationID");
        // A push-message launch loads urlstring exactly as given, without appending ArgumentStr.
        if ("pushmessage".equals(pushmesg)) {
            URLString = URLStr;
            initLoadtheWeView(URLString);
        } else if (logintype.equals("logintype")) {
            //检查登陆类型
            String apploginstr = UserDefult.selectLoginString(URLStr);
            SharedPreferences loginstr = getSharedPreferences("logintypestr", Context.MODE_PRIVATE);
            String loginStr = loginstr.getString("logintype", "");
            // Gesture login adds no further check here: the stored account is encrypted and sent
            // with APPSSO set to 1 to the AppPushMessage endpoint.
            if (loginStr.equals("Gesture")) {
                //手势登陆,根据id返回用户名
                SharedPreferences sharedPreferences = getSharedPreferences("accountstr", Context.MODE_PRIVATE);
                String accountstr = sharedPreferences.getString("account", "");
                String accountEN = AESJava.Encrypt(accountstr, Key, IVParameter);
                String noticurlStr = apploginstr.replace("AppCheckServer", "AppPushMessage");
                // The query is the encrypted account, an APPSSO flag of 1 and then the full
                // ArgumentStr, all joined as query pairs.
                String Urlstri = "account=" + accountEN + (char) 38 + "APPSSO" + (char) 61 + "1" + (char) 38 + ArgumentStr;
                composingTheUrl(noticurlStr, Urlstri);
            }
            // TouchID login defers loading: indentify shows the biometric prompt, and
            // selectTheLogin loads a page when the prompt reports back.
            if (loginStr.equals("TouchID")) {
                mManager = BiometricPromptManager.from(this);
                indentify();
            }
        } else {
            // A plain launch loads urlstring with the standard arguments appended.
            composingTheUrl(URLStr, ArgumentStr);
        }
    }

    //组合地址
    private void composingTheUrl(String string, String ArgumentStr) {
        // Examples: "h/p" becomes "h/p?ARGS", "h/p?a=1" becomes "h/p?a=1&ARGS", and "h/p?a=1#/x"
        // becomes "h/p?a=1&ARGS#/x", so the arguments stay before the fragment. A '#' with no '?'
        // takes the first branch.
        if (string.contains("?")) {
            if (string.contains("#")) {
                String[] temp = string.split("#");
                String urlleft = temp[0];
                String urlright = temp[1];
                URLString = urlleft + "&" + ArgumentStr + "#" + urlright;
            } else {
                URLString = string + "&" + ArgumentStr;
            }
        } else {
            URLString = string + "?" + ArgumentStr;
        }
        // Every path through buildTheUrl ends here or loads URLStr directly, and URLString keeps
        // the last composed address.
        initLoadtheWeView(URLString);
    }

    /**
     * Set only on the TouchID path, just before indentify, which depends on it being non-null.
     */
    private BiometricPromptManager mManager;

    private void indentify() {
        // Every outcome loads a page: only success gives the SSO URL, while failure, error, cancel
        // and the password option all load the plain URL.
        if (mManager.isBiometricPromptEnable()) {
            // 有指纹设备
            mManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
                @Override
                public void onUsePassword() {
                    selectTheLogin("");
                }

                @Override
                public void onSucceeded() {
                    //指纹识别成功
                    selectTheLogin("fingPass");
                }

                @Override
                public void onFailed() {
                    //指纹识别失败
                    selectTheLogin("");
                }

                @Override
                public void onError(int code, String reason) {
                    //指纹识别错误
                    selectTheLogin("");
                }

                @Override
                public void onCancel() {
                    //指纹识别取消
                    selectTheLogin("");

                }
            });

        } else {
            //没有指纹设备
            selectTheLogin("");
            String fingerprint = getResources().getString(R.string.fingerprint);
            Toast.makeText(this, fingerprint, Toast.LENGTH_SHORT).show();

        }
    }

    private void selectTheLogin(String fingSuc) {
        // Only the exact token "fingPass" selects the SSO URL; any other value, including an empty
        // string, loads URLStr with ArgumentStr.
        if ("fingPass".equals(fingSuc)) {
            String apploginstr = UserDefult.selectLoginString(URLStr);

            //查询用户名
            SharedPreferences sharedPreferences = getSharedPreferences("accountstr", Context.MODE_PRIVATE);
            String accountstr = sharedPreferences.getString("account", "");
            String accountEN = AESJava.Encrypt(accountstr, Key, IVParameter);
            // Swaps the AppCheckServer path for AppPushMessage, in the same way as the Gesture
            // branch of buildTheUrl.
            String noticurlStr = apploginstr.replace("AppCheckServer", "AppPushMessage");
            String Urlstri = "account=" + accountEN + (char) 38 + "APPSSO" + (char) 61 + "1" + (char) 38 + ArgumentStr;
            composingTheUrl(noticurlStr, Urlstri);
        } else {
            composingTheUrl(URLStr, ArgumentStr);
        }
    }


    //屏幕适配
    private int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 1.0 before truncating, so the result is always at least one pixel above the exact
        // product; for example 3dp at density 1.5 gives (int)5.5 = 5.
        return (int) (dp * scale + 1.0f);
    }

    public String makeTheUUID() {
        // Reads the ANDROID_ID key through Settings.System and upper-cases it; the result is sent
        // as UUID in ArgumentStr and used to repair the UUID cookie.
        @SuppressLint("HardwareIds") String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String UUIDStr = androidId.toUpperCase();
        return UUIDStr;
    }

    /**
     * 获取当前的版本号
     */
    public static String getVersionCode(Context ctx) {
        // Returns versionName, not the numeric versionCode; it becomes the part after the
        // underscore in the V parameter.
        return getPackageInfo(ctx).versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Any lookup exception is printed and null is returned, and the caller then
            // dereferences that null.
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    public static String StringToUTF8(String string) {
        String result = null;
        try {
            // Encodes and decodes with UTF-8, which every Java platform supports, so the result
            // equals the input and the catch branch does not run for this charset.
            result = new String(string.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }


    //加载页面并设置WebView回调
    private void initLoadtheWeView(String string) {
        // Each call replaces the chrome client, download listener and page client with new
        // instances; scanned URLs come through here too, so they get the same handling.
        webView.loadUrl(string);
        webView.setWebChromeClient(new MyWebChromeClient());
        //实现下载
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // Adds the account to the download URL with '&' or '?' as needed, then passes it
                // to an external viewer instead of downloading in the WebView.
                url += (url.contains("?") ? "&" : "?") + "account=" + AccountName;
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {   //应用内部H5地址
                boolean iftrue;
                // Stored before any scheme check, so onRequestPermissionsResult can rebuild the
                // dial Intent once CALL_PHONE is granted.
                phoneNumber = url;//记录当前要拨打的电话号码
                if (url.startsWith("tel:")) {
                    // Keeps the text after the last '/'; "tel:123" has no slash, so lastIndexOf
                    // returns -1 and the whole "tel:123" is kept as the Intent data.
                    String mobile = url.substring(url.lastIndexOf("/") + 1);
                    Intent mIntent = new Intent(Intent.ACTION_CALL);
                    Uri data = Uri.parse(mobile);
                    mIntent.setData(data);
                    //检测是否有拨打电话的权限
                    if (ActivityCompat.checkSelfPermission(WebViewActivity.this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(mIntent);
                    } else {
                        //进行权限请求
                        ActivityCompat.requestPermissions(WebViewActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE},
                                MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    }
                    // tel links are always consumed, whether the call started or a permission
                    // request was made instead.
                    iftrue = true;
                } else {
                    // With no mail app the link is consumed after a toast. If starting the chooser
                    // throws, the code falls through to the checks below.
                    if (url.contains("mailto:")) {
                        Intent intentMailto = new Intent(Intent.ACTION_SENDTO);
                        intentMailto.setData(Uri.parse(url));
                        if (intentMailto.resolveActivity(getPackageManager()) == null) {
                            Toast.makeText(WebViewActivity.this, "您的手机未安装相关邮箱类的应用，无法使用此功能！", Toast.LENGTH_SHORT).show();
                            return true;//返回true表示不加载这个链接
                        } else {
                            try {
                                Intent intent = Intent.createChooser(intentMailto, "Send mail...");
                                startActivity(intent);
                                return true;//返回true表示不加载这个链接
                            } catch (Exception e) {

                            }

                        }
                    }
                    if (url.contains("webs:")) {
                        String weburl = url.replace("webs:", "http://");
                        Intent webIntent = new Intent();
                        webIntent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(weburl);
                        webIntent.setData(content_url);
                        startActivity(webIntent);
                        iftrue = true;
                    } else if (url.toLowerCase().contains("https-intunemam:")) {
                        //深度链接。打开第三方app进行验证。
                        Intent webIntent = new Intent();
                        webIntent.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        webIntent.setData(content_url);
                        startActivity(webIntent);
                        iftrue = true;
                    } else {
                        // All other URLs follow the default WebViewClient behaviour and load
                        // inside this WebView.
                        iftrue = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return iftrue;
            }

            @Override  //开始加载
            @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records the URL before the checks below so onKeyDown always compares against the
                // page that most recently started.
                StatusURL = url;
                String urllowstr = StatusURL.toLowerCase();
                if (urllowstr.contains("applogin.aspx")) {
                    //第二次进入登录页时补全UUID cookie
                    if (Sessionindex == 1) {
                        CookieSyncManager.createInstance(WebViewActivity.this);
                        CookieManager cookieManager = CookieManager.getInstance();
                        cookieManager.setAcceptCookie(true);
                        String CookieStr = cookieManager.getCookie(url);
                        if (CookieStr != null && !CookieStr.equals("null")) {
                            String[] strarray = CookieStr.split("[;]");
                            for (int i = 0; i < strarray.length; i++) {
                                String userStr = strarray[i];
                                if (userStr.contains("UUID")) {
                                    // A cookie entry " UUID=" splits into just [" UUID"], because
                                    // split drops trailing empty strings, so the length is under 2
                                    // and a UUID cookie with the device ID is set.
                                    String[] uuidarray = userStr.split("[=]");
                                    if (uuidarray.length < 2) {
                                        String cookeiStr = "UUID=" + uuidstring + ";";
                                        cookieManager.setCookie(url, cookeiStr);
                                        CookieSyncManager.getInstance().sync();
                                    }
                                }
                            }
                        }

                    }
                    // Incremented on every login-page start, so later visits skip the repair.
                    Sessionindex++;
                }

                if (urllowstr.contains("portalmobile/portal.aspx")) {
                    // Remembers the portal address for closeToProtal.
                    PortalUrl = url;
                    // closeInx "100" means closeToProtal started this load and has already hidden
                    // the back bar, so the flag moves to "99" and the hiding step is skipped this
                    // once.
                    if ("100".equals(closeInx)) {
                        closeInx = "99";
                    } else {
                        if (BackView.getVisibility() == View.VISIBLE) {
                            BackView.setVisibility(View.INVISIBLE);
                            webView.setTop(0);
                        }
                    }

                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                //切换语言
                if (url.contains("ClientLGID=")) {
                    // For ".../x?ClientLGID=1033&V=a" the text after the marker is "1033&V=a",
                    // which is cut at '&' to give "1033"; any value other than 1033 selects
                    // Chinese and 2052.
                    String clientlg = url.split("ClientLGID=")[1];
                    String lgidString;
                    if (clientlg.contains("&")) {
                        lgidString = clientlg.split("&")[0];
                    } else if (clientlg.contains("#")) {
                        lgidString = clientlg.split("#")[0];
                    } else {
                        lgidString = clientlg;
                    }
                    if ("1033".equals(lgidString)) {
                        conf.locale = Locale.ENGLISH;
                        ClientLGID = "1033";
                    } else {
                        conf.locale = Locale.SIMPLIFIED_CHINESE;
                        ClientLGID = "2052";
                    }
                    // The chosen ID is saved for the next launch and the app resources switch
                    // locale straight away.
                    UserDefult.saveLanguage(WebViewActivity.this, ClientLGID);
                    res.updateConfiguration(conf, dm);
                }
                //获取cookies
                CookieManager cookieManager = CookieManager.getInstance();
                String CookieStr = cookieManager.getCookie(url);
                if (CookieStr != null && !CookieStr.equals("null")) {
                    String[] strarray = CookieStr.split("[;]");
                    for (int i = 0; i < strarray.length; i++) {
                        String userStr = strarray[i];
                        //JPushClientKey=随机码
                        if (userStr.contains("JPushClientKey")) {
                            String[] uuidarray = userStr.split("[=]");
                            if (uuidarray.length > 1) {
                                JPushClientKey = uuidarray[1];
                            }
                        }
                    }

                }

                // Only when no cookie supplied a key is the "clientkey=" URL parameter used, cut
                // at '&' or '#' in the same way as ClientLGID.
                if ("".equals(JPushClientKey) || JPushClientKey == null) {
                    if (url.contains("clientkey=")) {
                        String keystr = url.split("clientkey=")[1];
                        if (keystr.contains("&")) {
                            JPushClientKey = keystr.split("&")[0];
                        } else if (keystr.contains("#")) {
                            JPushClientKey = keystr.split("#")[0];
                        } else {
                            JPushClientKey = keystr;
                        }
                    }
                }
                if (!"".equals(JPushClientKey) && JPushClientKey != null) {
                    // The key decrypts to the user name; once set, the field keeps its value for
                    // later pages, so this block can run again on every page finish.
                    String username = AESJava.Decrypt(JPushClientKey, Key, IVParameter);
                    SharedPreferences accountstr = getSharedPreferences("accountstr", Context.MODE_PRIVATE);
                    String account = accountstr.getString("account", "");
                    // A different user clears the saved push-registration flag and the login type,
                    // so the new user has to register again and choose a quick-login method again.
                    if (!account.equals(username)) {
                        UserDefult.saveSucceed(WebViewActivity.this, "");
                        UserDefult.saveLoginType(WebViewActivity.this, "");
                    }
                    UserDefult.saveAccount(WebViewActivity.this, username);
                    AccountName = username;
                    //取公司ID
                    SharedPreferences coustemstr = getSharedPreferences("coustemStr", Context.MODE_PRIVATE);
                    String coustemid = coustemstr.getString("coustemid", "");
                    //获取推送状态
                    SharedPreferences sharedpush = getSharedPreferences("pushststr", Context.MODE_PRIVATE);
                    String pushStatus = sharedpush.getString("pushstring", "");
                    SharedPreferences succeedstr = getSharedPreferences("succeedstr", Context.MODE_PRIVATE);
                    String succeed = succeedstr.getString("succeed", "");
                    // An alias is registered only when push is enabled ("1"), no earlier
                    // registration succeeded, and both the company ID and the user name are
                    // non-empty.
                    if ("1".equals(pushStatus) && ("".equals(succeed) || succeed == null)) {
                        if (!"".equals(coustemid) && coustemid != null) {
                            if (!"".equals(username) && username != null) {
                                // The alias is "<companyId>_<user>" and the company ID alone is
                                // the single tag.
                                String RealAlias = coustemid + "_" + username;
                                setAliasAndTags(coustemid, RealAlias);
                            }
                        }
                    }
                }
                super.onPageFinished(view, url);
            }

            // 处理https证书错误
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the request, so the page does not load over a
                // connection that failed validation.
                handler.cancel();
            }

            @Override //加载错误
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Marks the error state for onKeyDown and shows the error layout above the
                // WebView.
                webindex = 2;
                ErrorView.setVisibility(View.VISIBLE);
            }

        });

    }

    //切换登陆方式
    public void selectWay(View view) {
        // Opens the login screen and closes this activity, so going back cannot return to the
        // portal.
        Intent myIntent = new Intent(WebViewActivity.this, LoginActivity.class);
        startActivity(myIntent);
        finish();
    }

    //返回前一个
    public void backToMain(View view) {
        // Does nothing when there is no history to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    //关闭其他进入门户
    private String PortalUrl = "";
    private String closeInx = "";

    public void closeToProtal(View view) {
        // Before any portal page has loaded this button does nothing.
        if (TextUtils.isEmpty(PortalUrl) || "".equals(PortalUrl)) {

        } else {
            // Must be set before loadUrl so the onPageStarted it triggers sees the flag.
            closeInx = "100";
            webView.loadUrl(PortalUrl);
            if (BackView.getVisibility() == View.VISIBLE) {
                BackView.setVisibility(View.INVISIBLE);
                webView.setTop(0);
            }
        }
    }


    /**
     * 通用Webview chrome client类，用于处理加载进度、定位权限和文件选择
     */
    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is hidden only at 100; any lower value shows it and updates its width.
            if (newProgress == 100) {
                progressView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            try {
                // Requests each missing location permission on its own, but the page is granted
                // geolocation straight after without waiting for the result.
                requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, COARSE_LOCATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Granting here, with retain set to true, means later requests from the same origin
            // are not prompted again.
            callback.invoke(origin, true, true);  //第二个参数是是否同意定位权限，第三个是是否希望内核记住
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            super.onPermissionRequestCanceled(request);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMsg = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMsg = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_SELECT_CODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMsg = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_SELECT_CODE);
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // The multi-URI callback is kept until onActivityResult answers it; returning true
            // tells WebView the app has taken over the request.
            mUploadCallbackAboveL = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            // Multiple selection is allowed, which is why onActivityResultAboveL reads ClipData.
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                i.putExtra(Intent.EXTRA_MIME_TYPES, fileChooserParams.getAcceptTypes());
            }
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_SELECT_CODE);
            return true;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any result other than OK, from any request code, answers and clears the pending file
        // callbacks with null, so the page's pending file request is completed.
        if (resultCode != RESULT_OK) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (mUploadCallbackAboveL != null) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            }
        } else {
            if (requestCode == FILE_SELECT_CODE) {
                // A picker result that arrives with no pending callback is ignored.
                if (mUploadMsg == null && mUploadCallbackAboveL == null) return;
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }
                // The multi-URI callback takes priority; the single-URI path gets intent.getData()
                // or null.
                if (mUploadCallbackAboveL != null) {
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (mUploadMsg != null) {
                    mUploadMsg.onReceiveValue(result);
                    mUploadMsg = null;
                }
            }

            // A scan result is loaded only for a logged-in account, and only when the scanned URL
            // has the same host as URLStr.
            if (requestCode == 11002) {
                if (resultCode == Activity.RESULT_OK) {
                    //处理扫描结果
                    Bundle bundle = intent.getExtras();
                    String scanResult = bundle.getString("qr_scan_result");
                    String UserName;
                    SharedPreferences sharedPreferences = getSharedPreferences("accountstr", Context.MODE_PRIVATE);
                    String accountstr = sharedPreferences.getString("account", "");
                    UserName = AESJava.Encrypt(accountstr, Key, IVParameter);
                    //只打开门户所在服务器的地址
                    if (!"".equals(UserName) && Uri.parse(URLStr).getHost().equals(Uri.parse(scanResult).getHost())) {
                        // Always joins with '&', so the scanned URL is expected to already contain
                        // a query.
                        String ResultURL = scanResult + "&APPAccount=" + UserName + "&" + ArgumentStr;
                        initLoadtheWeView(ResultURL);
                    }

                } else {
                    String failStr = getResources().getString(R.string.fail);
                    Toast.makeText(this, failStr, Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        // The guard repeats the caller's checks, so the method is harmless if it is called
        // directly.
        if (requestCode != FILE_SELECT_CODE || mUploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Several selections arrive as ClipData items, one URI each.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data string, when present, replaces the ClipData array with one URI.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Cancelled or empty results pass null, which completes the page's request with no files.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    @Override  //当点击返回按钮时触发此方法
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the start page (StatusURL equals URLStr) with history, the first press shows a hint
        // and sets 3, and the second exits. Off the start page it goes back and resets to 0. With
        // no history, the first press hints and sets 1, and the next goes to the system.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                if (!StatusURL.equals(URLStr)) {
                    webindex = 0;
                    webView.goBack(); //返回上一页面
                } else {
                    if (webindex == 0) {
                        String tips = getResources().getString(R.string.tips);
                        Toast.makeText(WebViewActivity.this, tips, Toast.LENGTH_SHORT).show();
                        webindex = 3;
                    } else if (webindex == 3) {
                        finish();
                        // Ends the whole process, not only this activity.
                        System.exit(0);
                    }
                }
                return true;
            } else {
                if (webindex == 0) {
                    String tips = getResources().getString(R.string.tips);
                    Toast.makeText(WebViewActivity.this, tips, Toast.LENGTH_SHORT).show();
                    webindex = 1;
                } else {
                    //交给系统处理后退键
                    return super.onKeyDown(keyCode, event);
                }
            }
        }
        // All keys other than back are consumed, along with back presses handled above.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Another component can close this activity by sending an Intent with the "exit" extra
            // set to true.
            boolean isExit = intent.getBooleanExtra(TAG_EXIT, false);
            if (isExit) {
                this.finish();
            }
        }
    }

    //检查是否连接网络
    public boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Shows a message dialog with a centred custom title; the OK handler is empty, so clicking it
     * only dismisses the dialog.
     */
    private void CancelDiallocation(String string) {
        LinearLayout layout = new LinearLayout(this);
        TextView tv = new TextView(this);
        tv.setText("\n" + "  " + string);
        tv.setTextSize(15);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(tv, pm);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.title));
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        AlertDialog.Builder aa = new AlertDialog.Builder(this);
        aa.setCustomTitle(title);
        aa.setView(layout);
        aa.setPositiveButton(getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        aa.create();
        aa.show();
    }

    // 接受转化得到icon图片
    public static Bitmap convertStringToIcon(String st) {
        Bitmap bitmap = null;
        try {
            byte[] bitmapArray;
            // Malformed Base64 or undecodable image bytes end in the empty catch, and the method
            // returns null.
            bitmapArray = Base64.decode(st, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
        } catch (Exception e) {

        }
        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu is empty.
        return true;
    }

    // 请求权限封装
    private void requestPermission(String[] permission, int requestCode) {
        // Requests each missing permission on its own with the same request code; permissions
        // where the rationale would be shown are not requested again.
        for (int i = 0; i < permission.length; i++) {
            if (!isGranted(permission[i])) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission[i])) {
                    ActivityCompat.requestPermissions(this, new String[]{permission[i]}, requestCode);
                }
            }
        }
    }

    // 是否有该权限
    public boolean isGranted(String permission) {
        // Below API 23, permissions are granted at install time, so this always returns true
        // there.
        return !isMarshmallow() || isGranted_(permission);
    }

    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private boolean isGranted_(String permission) {
        int checkSelfPermission = ActivityCompat.checkSelfPermission(this, permission);
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, so with a two-permission location request the toast
        // reflects the coarse permission.
        if (requestCode == COARSE_LOCATION) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String permiss = getResources().getString(R.string.location);
                Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Rebuilds the dial Intent from the URL saved in shouldOverrideUrlLoading, using
                // the same last-'/' rule.
                String mobile = phoneNumber.substring(phoneNumber.lastIndexOf("/") + 1);
                Intent mIntent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse(mobile);
                mIntent.setData(data);
                //检测是否有拨打电话的权限
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(mIntent);
                }
            } else {
                String permiss = getResources().getString(R.string.phonecall);
                Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_SEND_SMS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String mobile = phoneNumber.substring(phoneNumber.lastIndexOf("/") + 1);
                Intent mIntent = new Intent(Intent.ACTION_SEND);
                Uri data = Uri.parse(mobile);
                mIntent.setData(data);
                //检测是否有发送短信的权限
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(mIntent);
                }

            } else {
                String permiss = getResources().getString(R.string.sendmail);
                Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Codes 100 and 220 are checked in turn, and the CAMERAInt check below is separate, so
            // any code other than CAMERAInt also reaches the super call.
            if (requestCode == 100 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String permiss = getResources().getString(R.string.location);
                Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
            }
            if (requestCode == 220) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                } else {
                    String permiss = getResources().getString(R.string.location);
                    Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
                }
            }
            // Camera permission granted from the scanCode bridge call opens the scanner, whose
            // result comes back to onActivityResult under code 11002.
            if (requestCode == CAMERAInt) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, CaptureActivity.class);
                    startActivityForResult(intent, 11002);
                } else {
                    String permiss = getResources().getString(R.string.permission);
                    Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back through page history first and lets the system finish the activity only when
        // there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();// 系统处理
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the content and history before the WebView is removed from its parent and
        // destroyed; the field is then nulled so the check above makes the teardown run only once.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Stops location updates if initLocation ever created a client.
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }


    /**
     * 定位监听，取得位置后进行逆地址解析并停止定位
     */
    public class BMKLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Sets AddressStr from the fix (replacing any earlier text), stores the coordinates
            // for getdata's listener, and stops the client after the first non-null fix.
            if (location != null) {
                AddressStr = location.getAddrStr();
                mCurrentLat = location.getLatitude();
                mCurrentLon = location.getLongitude();
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                getdata(ll);
                locationClient.stop();
            }
        }
    }

    /**
     * From API 23 the fine-location permission is checked first; grant and denial come back
     * through request code 220.
     */
    public void startLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showContacts();
        } else {
            initLocation();
        }
    }

    public void showContacts() {
        // When permission is missing, the request is made and initLocation runs later from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 220);
        } else {
            initLocation();
        }
    }

    private void initLocation() {
        // 声明LocationClient类
        locationClient = new LocationClient(this);

        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(
                LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        option.setIsNeedLocationPoiList(true); //获得附近的POI
        option.setIsNeedAddress(true);//设置需要地址信息

        option.setIsNeedLocationDescribe(true);//设置需要位置语义化结果
        // The 3000 ms interval is an upper bound on how often results arrive; the listener stops
        // the client after the first usable one.
        option.setScanSpan(3000);//设置发起定位请求的间隔
        option.setOpenGps(true);//设置使用gps

        option.setLocationNotify(true);//设置当gps有效时按照1S/1次频率输出GPS结果

        option.setIgnoreKillProcess(false);

        option.SetIgnoreCacheException(false);

        option.setWifiCacheTimeOut(5 * 60 * 1000);//WiFi缓存有效期

        option.setEnableSimulateGps(false);

        locationClient.setLocOption(option);

        // 注册监听函数
        locationClient.registerLocationListener(myListener);
        locationClient.start();
    }


    //定位结果
    private String AddressStr = "";
    /**
     * AddressStr holds the last address plus up to two nearby POI names; latString and lngString
     * hold the coordinates as text for the JSON sent to the page.
     */
    private String latString = "";
    private String lngString = "";
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    // 定位监听
    public BMKLocationListenner myListener = new BMKLocationListenner();

    boolean isFirstLoc = true; // 是否首次定位
    private LocationClient locationClient = null;

    /**
     * Runs after each location fix: reverse-geocodes the point, then passes lat, lng and address
     * to the page.
     */
    private void getdata(LatLng ll) {
        //逆地址解析:
        GeoCoder geoCoder = GeoCoder.newInstance();

        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            //经纬度 转 位置描述
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onGetReverseGeoCodeResult(final ReverseGeoCodeResult reverseGeoCodeResult) {
                //获取周边POI
                List<PoiInfo> poiList = reverseGeoCodeResult.getPoiList();
                // Adds at most the first two POI names, each after a space, for example "Addr"
                // with POIs A and B becomes "Addr A B".
                if (poiList != null && !poiList.isEmpty()) {
                    AddressStr = AddressStr + " " + poiList.get(0).name;
                    if (poiList.size() > 1) {
                        AddressStr = AddressStr + " " + poiList.get(1).name;
                    }
                }
                latString = String.valueOf(mCurrentLat);
                lngString = String.valueOf(mCurrentLon);
                JSONObject jsonObject = new JSONObject();
                //将数据封装入json中 ---参数一 Json的名称 参数二 Json的数据
                try {
                    jsonObject.put("lat", latString);
                    jsonObject.put("lng", lngString);
                    jsonObject.put("adress", AddressStr);
                    String json = jsonObject.toString();//转换成字符串
                    // Calls the page function getLocationInfoAndroid with the JSON object as its
                    // argument, and ignores the returned value.
                    String loctionJS = "javascript:getLocationInfoAndroid(" + json + ")";
                    webView.evaluateJavascript(loctionJS, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                } catch (Exception e) {

                }
                // The coder is released only after a reverse-geocode result has arrived.
                geoCoder.destroy();
            }

            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                if (geoCodeResult != null && geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                }
            }
        };
        // 设置反地理编码位置坐标
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        option.location(ll);
        //发送位置-逆地理编码请求
        geoCoder.setOnGetGeoCodeResultListener(listener);
        geoCoder.reverseGeoCode(option);
    }

    public class JavaScriptMethods {

        /**
         * 使用自己的上下文
         */
        private Context context;
        /**
         * 要操作的WebView
         */
        private WebView mWebView;
        /**
         * UI线程Handler
         */
        private Handler mHandler = new Handler();

        public JavaScriptMethods(Context context, WebView webView) {
            this.context = context;
            this.mWebView = webView;
        }

        /**
         * 定位
         */
        @JavascriptInterface
        public void locateSuccess() {
            // Opens the map activity and passes the base URL under "UrlString".
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("UrlString", URLStr);
                    intent.putExtra("bundle", bundle);
                    intent.setClass(WebViewActivity.this, BaiDuMapActivity.class);
                    startActivity(intent);
                }
            });
        }

        /**
         * 扫码
         */
        @JavascriptInterface
        public void scanCode() {
            mHandler.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // From API 23 the camera permission is checked first; if it is missing, the
                    // scanner is opened later from onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (ContextCompat.checkSelfPermission(WebViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            requestPermission(new String[]{Manifest.permission.CAMERA}, CAMERAInt);
                        } else {
                            Intent intent = new Intent(WebViewActivity.this, CaptureActivity.class);
                            startActivityForResult(intent, 11002);
                        }
                    } else {
                        Intent intent = new Intent(WebViewActivity.this, CaptureActivity.class);
                        startActivityForResult(intent, 11002);
                    }
                }
            });
        }

        /**
         * 安全设置链接
         */
        @JavascriptInterface
        public void configAuthenticate() {
            // Opens LoginTypeActivity with the base URL, where the quick-login type read by
            // buildTheUrl can be changed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //跳转到安全设置
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("UrlString", URLStr);
                    intent.putExtra("bundle", bundle);
                    intent.setClass(WebViewActivity.this, LoginTypeActivity.class);
                    startActivity(intent);
                }
            });
        }

        /**
         * 切换账号
         */
        @JavascriptInterface
        public void authenticate() {
            // Same as selectWay: opens the login screen and finishes this activity.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //切换账号
                    Intent myIntent = new Intent(WebViewActivity.this, LoginActivity.class);
                    startActivity(myIntent);
                    finish();
                }
            });
        }

        /**
         * 原生返回
         */
        @JavascriptInterface
        public void protogenesisBack() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //原生返回
                    BackView.setVisibility(View.VISIBLE);
                    // Moves the WebView's top edge down by the bar's current height so the back
                    // bar stays visible; closeToProtal and portal page loads set the top back to
                    // 0.
                    int bheight = BackView.getHeight();
                    webView.setTop(bheight);
                }
            });
        }

        /**
         * 原生定位
         */
        @JavascriptInterface
        public void protogLoction() {
            // Location starts on the main thread, and the result goes back to the page through
            // getdata.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //定位
                    startLocation();
                }
            });
        }
        /**
         * 高德地图打卡
         */
        @JavascriptInterface
        public void AndroidGaoDeAttendance() {
            // Same as locateSuccess, but opens GaoDeMapActivity instead.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("UrlString", URLStr);
                    intent.putExtra("bundle", bundle);
                    intent.setClass(WebViewActivity.this, GaoDeMapActivity.class);
                    startActivity(intent);
                }
            });
        }
    }


    //设置极光推送
    private final Handler mHandler = new Handler() {
        // Resends the alias from msg.obj with the tag set from the last setAliasAndTags call,
        // using mAliasCallback so a repeat timeout schedules another retry.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, setTags, mAliasCallback);
                    break;
            }
        }
    };

    /**
     * Code 0 saves the success flag that stops onPageFinished from registering again; code 6002
     * sends a retry message 60 seconds later, and all other codes are ignored.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    UserDefult.saveSucceed(WebViewActivity.this, "注册成功");
                    break;

                case 6002:
                    //超时，60秒后重试
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    break;

                default:
                    break;
            }
        }

    };

    //极光推送设置别名
    private void setAliasAndTags(String coustemid, final String RealAlias) {
        // Replaces the tag set with just the company ID, and the retry Handler reuses this set.
        setTags = new HashSet<>(); // 定义要设置的tag
        setTags.add(coustemid);
        JPushInterface.setAliasAndTags(this, RealAlias, setTags, new TagAliasCallback() {
            public void gotResult(int i, String s, Set<String> set) {
                switch (i) {
                    case 0:
                        UserDefult.saveSucceed(WebViewActivity.this, "注册成功");
                        break;

                    // A timeout queues a delayed MSG_SET_ALIAS carrying the full alias, and from
                    // then on retries are handled by mHandler and mAliasCallback.
                    case 6002:
                        //超时，60秒后重试
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, RealAlias), 1000 * 60);
                        break;
                }
            }
        });
    }
}
