/*
 * Shows the device's position on an AMap map and lets the user record a sign-in or sign-off, with
 * an optional note and photo, against a location server. onCreate builds the server URL and the
 * encrypted account, loads the history timeline, and starts a thread that asks for a new fix every
 * 30 seconds. Each fix flows through onMyLocationChange, getAddress and onRegeocodeSearched, then
 * to buildThePlace, where RefreshPlaceInfo turns the coordinates into a site name kept in
 * StationStr. The Status field carries the action code "1" or "2" that SignInTheAdress posts, and
 * it flips after each accepted post. Network calls run on plain threads and return their results
 * through runOnUiThread.
 */
package com.prinoto.ehrapp.kayangehr;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.prinoto.ehrapp.kayangehr.tools.AESJava;
import com.prinoto.ehrapp.kayangehr.tools.KuaiDi;
import com.prinoto.ehrapp.kayangehr.tools.KuaiDiAdapter;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listeners so the map's location callback and the asynchronous reverse-geocode
 * result come back to this same instance.
 */
public class GaoDeMapActivity extends Activity implements AMap.OnMyLocationChangeListener, GeocodeSearch.OnGeocodeSearchListener {
    private ListView TimeLine;
    private ImageView backImg;
    private Button BackBtn, RefreshBtn, QianBtn;
    private Button SubmitBtn;
    private Button SureBtn;
    private TextView StatusText, TimeText;
    private EditText RemarkText;
    private LinearLayout RemarkView;
    private LinearLayout makeView, makeView1;
    private LinearLayout BenView;
    /**
     * Filled by StringData as "H:mm Y.M.D weekday" and handed to the camera screen as
     * "timestring".
     */
    private String timedateStr = "";
    /**
     * Plain account name from the "accountstr" preferences, passed to the camera screen; the
     * server requests use the encrypted UserName instead.
     */
    private String UserNameStr = "";
    private String UserName;
    /**
     * Decimal strings of the last fix, written in onMyLocationChange; they are null until the
     * first fix arrives.
     */
    private String latStr;
    private String lngStr;
    private TextView address;
    /**
     * Empty until a reverse geocode succeeds; getReadyToUpload refuses to sign while it is still
     * empty.
     */
    private String AddressStr = "";
    private GeocodeSearch geocoderSearch;
    private KuaiDiAdapter adapter;
    private List<KuaiDi> list;
    private String Urlstring;
    /**
     * Day of the month as text, such as "15", set by StringData and compared with the day saved
     * after the last accepted sign.
     */
    private String nowDayStr;
    private AMap aGaodeMap;
    /**
     * "1" means a photo is required: the photo button is shown and signing without stored photo
     * data opens a dialog.
     */
    private String UploadImage = "";
    /**
     * Site name returned by the server, or the geocoded address when the server reports no
     * matching site; it is preferred over AddressStr as the posted position.
     */
    private String StationStr = "";
//    ----account for button
    private String Status = "1";
    private ImageView loadingImg;
    private ImageView prinotoImg;
    private ImageView downImage;
    private MapView mMapView;
    /**
     * Key and IV passed to AESJava.Encrypt to turn the stored account into UserName.
     */
    private static final String Key="AES_KEY_16_CHARS";
    private static final String IVParameter="0392039203920300";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//only portrait
        setContentView(R.layout.activity_gao_de_map);

        // Only on API levels above 27 is the reflective warning suppression attempted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            closeAndroidPDialog();
        }
        backImg = findViewById(R.id.backImg);
        loadingImg = findViewById(R.id.img_y);
        prinotoImg = findViewById(R.id.img_k);
        BackBtn = findViewById(R.id.gobackbtn);
        RefreshBtn = findViewById(R.id.refreshbtn);
        QianBtn = findViewById(R.id.sureBtn);
        TimeText= findViewById(R.id.timetext);
        // Besides returning the label text, StringData sets nowDayStr and timedateStr, which the
        // timeline and camera code read later.
        TimeText.setText(StringData());
        StatusText= findViewById(R.id.statustext);
        TimeLine = findViewById(R.id.timeline);
        RemarkText = findViewById(R.id.remarktext);
        RemarkView = findViewById(R.id.remarkview);
        address = findViewById(R.id.address);
        SureBtn = findViewById(R.id.makebtn);
        SubmitBtn = findViewById(R.id.submitbtn);
        // The "Uploadstring" preference decides whether a photo is mandatory for this user.
        UploadImage = getSharedPreferences("Uploadstr", MODE_PRIVATE).getString("Uploadstring", "");
        if ("1".equals(UploadImage)) {
            SubmitBtn.setVisibility(View.VISIBLE);
        }
        Bundle bundle = this.getIntent().getBundleExtra("bundle");
        String urlStr = bundle.getString("UrlString");
        // All requests go to one endpoint: the base string from UserDefult.selectLoginString with
        // "AppCheckServer" replaced by "PortalMobile/LocationService"; the action query parameter
        // selects the operation.
        Urlstring = UserDefult.selectLoginString(urlStr).replace("AppCheckServer", "PortalMobile/LocationService");
//        ----get username
        UserNameStr = getSharedPreferences("accountstr", MODE_PRIVATE).getString("account", "");
        // Every request carries this encrypted form of the account rather than the plain name.
        UserName=AESJava.Encrypt(UserNameStr,Key,IVParameter);
//      ---------------setting the timeline
        list = new ArrayList<>();
        // Index "0" means that once a non-empty history arrives, the server is also asked which
        // button state to show.
        buildTheTimeLine("0");

        mMapView = findViewById(R.id.gaodemap);
        // The MapView lifecycle has to be forwarded before getMap is used; the same applies to the
        // onResume, onPause, onSaveInstanceState and onDestroy forwards below.
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        aGaodeMap = mMapView.getMap();
        aGaodeMap.moveCamera(CameraUpdateFactory.zoomTo(18));//设置缩放级别
        // Stores the current epoch milliseconds as the session start; makesureSession measures the
        // 30-minute window from this value.
        String nowtime = dateToStamp();
        UserDefult.saveNowTime(this, nowtime);
        reflashTheLocation();
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // Sets up the map's location dot, registers this activity for fixes and creates the
        // geocoder; getAddress depends on geocoderSearch, which exists only after this has run.
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);//定位一次，且将视角移动到地图中心点
        // Fixes arrive every 2000 ms while location is enabled.
        myLocationStyle.interval(2000);

        // Fully transparent stroke and fill colours hide the accuracy circle, so only the dot
        // stays visible.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置定位蓝点的Style
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色

        aGaodeMap.setMyLocationStyle(myLocationStyle);
        aGaodeMap.setMyLocationEnabled(true);
        aGaodeMap.setOnMyLocationChangeListener(this);//设置定位监听
        // A new GeocodeSearch is created on every call, and results go to onRegeocodeSearched on
        // this activity.
        geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    /**
     * 开始定位
     */
    public void startLocation() {
        // From API 23 the runtime location permission has to be checked first; showContacts either
        // requests it or goes straight to initLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //校验是否已具有定位权限
            showContacts();
        } else {
            initLocation();
        }
    }

    /**
     * 定位监听
     */
    @Override
    public void onMyLocationChange(Location location) {
        // 定位回调监听
        latStr=String.valueOf(location.getLatitude());
        // Stored as strings because they are later concatenated into the place query and posted as
        // form values.
        lngStr=String.valueOf(location.getLongitude());
        LatLonPoint latLonPoint = new LatLonPoint(location.getLatitude(), location.getLongitude());
        getAddress(latLonPoint);
        // Hides the loading overlay that UpdateTheInfo shows; the address lookup goes on in the
        // background.
        ProgressDismiss();
    }

    public void getAddress(final LatLonPoint latLonPoint) {
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        // Does not block; the result is delivered to onRegeocodeSearched.
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * Only reverse queries are issued here, so forward geocode results need no handling.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // 1000 表示逆地理编码成功
        if (rCode == 1000) {
            // On any other result code, or with missing parts, AddressStr and the label keep their
            // earlier values.
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                // Adds a suffix meaning "nearby" to the formatted address.
                AddressStr = result.getRegeocodeAddress().getFormatAddress() + "附近";
                address.setVisibility(View.VISIBLE);
                // Clears the label; RefreshPlaceInfo fills it once the site lookup answers, so a
                // failing lookup leaves it blank.
                address.setText("");
                buildThePlace(AddressStr);
            }
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts the 30-second refresh thread while it sleeps, so it stops calling
        // startLocation on a destroyed activity.
        locationThread.interrupt();
        aGaodeMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Click handler that closes this screen.
     */
    public void BackToUp(View v) {
        finish();
    }
//    ----click the updatebutton

    public void UpdateTheInfo(View v) {
        // Shows the overlay and asks for a fresh fix; the overlay is hidden when the fix arrives
        // in onMyLocationChange.
        ProgressShow();
        startLocation();
    }

    /**
     * One click handler for four buttons, chosen by view id: confirm sign, open the note panel,
     * cancel the panel, and take a photo.
     */
    public void BuildTheQianInfo(View v) throws UnsupportedEncodingException {
        switch (v.getId()) {
            case R.id.makebtn: {
                boolean isSession = makesureSession();
                if (isSession) {
                    // Base64 photo data read from the "imagebasestr" preferences; it is cleared
                    // again after a successful sign.
                    String resulStr = getSharedPreferences("imagebasestr", MODE_PRIVATE).getString("imagebase", "");
                    if (!TextUtils.isEmpty(resulStr) && !"".equals(resulStr)) {
                        getReadyToUpload(resulStr);
                    } else {
                        // If a photo is required but none is stored, a dialog asks for one;
                        // otherwise the sign goes ahead without a photo.
                        if ("1".equals(UploadImage)) {
                            CancelDiallocation(getResources().getString(R.string.getphoto));
                        } else {
                            getReadyToUpload("");
                        }
                    }
                } else {
                    String session = getResources().getString(R.string.session);
                    Toast.makeText(this, session, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.sureBtn: {
                boolean isSession1 = makesureSession();
                if (isSession1) {
                    // Opens the note panel and disables the other buttons so the panel stays on
                    // top until cancel or a successful sign calls RefreshTheView.
                    RemarkView.setVisibility(View.VISIBLE);
                    BackBtn.setEnabled(false);
                    RefreshBtn.setEnabled(false);
                    QianBtn.setEnabled(false);
                } else {
                    String session = getResources().getString(R.string.session);
                    Toast.makeText(this, session, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.cancelbtn:
                RemarkView.setVisibility(View.INVISIBLE);
                BackBtn.setEnabled(true);
                RefreshBtn.setEnabled(true);
                QianBtn.setEnabled(true);
                break;
            case R.id.submitbtn:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasWriteContactsPermission = ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA);
                    if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        // Request code 99 is picked up in onRequestPermissionsResult, which opens
                        // the camera once access is granted.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.CAMERA},
                                99);
                        // Returns without opening the camera; the permission callback opens it
                        // later.
                        return;
                    }
                    gotoMakeThePhoto();
                } else {
                    gotoMakeThePhoto();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True while no more than 1800000 ms (30 minutes) have passed since the time saved in
     * onCreate. Example: saved 1000000 and now 2900000 gives 1900000, so the result is false.
     */
    public boolean makesureSession() {
        boolean inSession = false;
        String nowstr = getSharedPreferences("nowtimestr", MODE_PRIVATE).getString("nowtime", "");
        // Relies on the value saved through UserDefult.saveNowTime; parseLong throws on an empty
        // or non-numeric string.
        long oldtime = Long.parseLong(nowstr);
        String nowtimestr = dateToStamp();
        long nowtime = Long.parseLong(nowtimestr);
        long timeClick = nowtime - oldtime;
        if (timeClick <= 1800000) {
            inSession = true;
        }
        return inSession;
    }

    /**
     * Created and started in reflashTheLocation and interrupted in onDestroy.
     */
    private Thread locationThread;//每30秒重新定位的线程

    private void reflashTheLocation() {
        locationThread = new Thread() {
            public void run() {
                // mCount counts elapsed seconds: the loop runs at 0, 30, …, 1800, which means 61
                // location requests spread over about 30 minutes.
                int mCount = 0;
                try {
                    while (mCount <= 1800) {
                        // startLocation touches the map and permission APIs, so it is posted to
                        // the UI thread rather than run on this worker.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                startLocation();
                            }
                        });
                        mCount = mCount + 30;
                        sleep(30000);
                    }
                    // Reached only when the loop ends normally; an interrupt jumps to the catch
                    // block and skips the session message.
                    if (mCount > 1800) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                String session = getResources().getString(R.string.session);
                                Toast.makeText(GaoDeMapActivity.this, session, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        locationThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // An empty grantResults array, as when the request is cancelled, counts as denied.
                boolean permissionResult = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionResult) {
                    gotoMakeThePhoto();
                } else {
                    String permiss = getResources().getString(R.string.permission);
                    Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 100: {
                // Code 100 comes from showContacts; an empty result array is likewise treated as
                // denied.
                int grantResult=grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                if(grantResult==PackageManager.PERMISSION_GRANTED){
                    initLocation();
                }
                else{
                    String permiss = getResources().getString(R.string.location);
                    Toast.makeText(this, permiss, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //    ------------------ready to sign---------------
    private void getReadyToUpload(final String imagdata) {
        // Without a geocoded address the sign is refused with a message and nothing is sent.
        if ("".equals(AddressStr)) {
            Toast.makeText(this, getResources().getString(R.string.adressempety), Toast.LENGTH_SHORT).show();
        } else {
            final String remarkStr = RemarkText.getText().toString();
            final String adressstr;
            // The matched site name is posted when one is known; otherwise the raw address is
            // posted.
            if ("".equals(StationStr)) {
                adressstr = AddressStr;
            } else {
                adressstr = StationStr;
            }
            ProgressShow();

            // Disabled to stop double submits; every outcome of SignInTheAdress, including
            // showTheSignWrong, enables it again.
            SureBtn.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SignInTheAdress(remarkStr, adressstr, imagdata);
                }
            }).start();
        }
    }

    /*--------------make photo activity---------*/
    private void gotoMakeThePhoto() {
        // Opens MyCameraActivity with the time text, the position and the plain account name in a
        // "bundle" extra.
        Intent intent = new Intent(this, MyCameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("timestring", timedateStr);
        // Falls back to the geocoded address when no site is known; RefreshPlaceInfo never stores
        // the no-match text itself, so in practice this mostly tests for empty.
        if ("未匹配站点".equals(StationStr) || "".equals(StationStr)) {
            bundle.putString("addressstring", AddressStr);
        } else {
            bundle.putString("addressstring", StationStr);
        }
        bundle.putString("usernamestring", UserNameStr);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Uses reflection on platform internals: first it makes a private PackageParser$Package
     * constructor accessible, then it sets ActivityThread's mHiddenApiWarningShown flag to true.
     * Each step's failure is printed and otherwise ignored, so the screen keeps running either
     * way.
     */
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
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

//  ------------------the UUID device
    public String makeTheUUID() {
        // The ANDROID_ID setting is upper-cased and posted as the "UUID" form field of each sign.
        String androidId = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String UUIDStr = androidId.toUpperCase();
        return UUIDStr;
    }

//    ------------------刷新打卡按钮状态
    public void gengxinTheButtonStatus() {
        String nowDay = getSharedPreferences("nowdaystr", MODE_PRIVATE).getString("nowday", "");
        // Example: saved "14" and today "15" force Status back to "1". With no saved day, Status
        // alone decides.
        if (!TextUtils.isEmpty(nowDay) && !nowDay.equals(nowDayStr)) {
            Status = "1";
            QianBtn.setText(getResources().getString(R.string.signin));
            StatusText.setText(getResources().getString(R.string.signin));
        } else if ("2".equals(Status)) {
//              string as signoff
            QianBtn.setText(getResources().getString(R.string.signoff));
            StatusText.setText(getResources().getString(R.string.signoff));
        } else {
            QianBtn.setText(getResources().getString(R.string.signin));
            StatusText.setText(getResources().getString(R.string.signin));
        }
        // Every refresh also clears the note field.
        RemarkText.setText("");
    }

//  ------------------update TimeLine-----------------------

    public void buildTheTimeLine(String index) {
        // Action 0 asks for the sign history. The request runs on a new thread, and index is
        // passed on to decide whether a button status query follows.
        final String urlString = Urlstring + "?action=0&account=" + UserName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetTheInfo(urlString, index);
            }
        }).start();
    }

//  ------------------build the place-----------------------

    public void buildThePlace(final String address) {
        // Action 4 sends the current coordinates to find the matching site; the geocoded address
        // goes along as the fallback label.
        final String urlstrng = Urlstring + "?action=4&account=" + UserName + "&latitude=" + latStr + "&longitude=" + lngStr;
        new Thread(new Runnable() {
            @Override
            public void run() {
                RefreshPlaceInfo(address, urlstrng);
            }
        }).start();
    }

//--------------------get the info from server-----------
    public void GetTheInfo(String urlString, final String index) {
        // Runs on a worker thread: a GET with 10-second timeouts, then a "status"/"msg" reply read
        // through UserDefult.
        HttpURLConnection urlConn = null;
        try {
//           获得连接对象
            URL url = new URL(urlString);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setReadTimeout(10000);
            urlConn.setConnectTimeout(10000);
            urlConn.connect();
//            获得请求信息
            int statuscode = urlConn.getResponseCode();
            if (statuscode == 200) {
                InputStream inputStream = urlConn.getInputStream();
                byte[] infodata = UserDefult.readStream(inputStream);

                String dataStr = new String(infodata, "UTF-8");
                // When status is "1", msg holds a JSON array of sign records; otherwise it is a
                // message to show the user.
                Map<String, String> map = UserDefult.getMapForJson(dataStr);
                final String status = map.get("status");
                final String mesgStr = map.get("msg");
                if ("1".equals(status)) {
                    try {
                        // A new list replaces the old one, so a refresh never adds duplicate rows.
                        list = new ArrayList<KuaiDi>();
                        JSONArray jsonArray = new JSONArray(mesgStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject != null) {
                                String typestr = jsonObject.optString("SignType");
                                String timelong = jsonObject.optString("SignTime");
                                // Turns a timestamp with a "T" separator into one separated by a
                                // space for display.
                                String timestr = timelong.replace("T"," ");
                                String adressstr = jsonObject.optString("SignLocation");
                                String notestr = jsonObject.optString("SignNote");
                                String sitestr = jsonObject.optString("SiteTitle");
                                // optString returns the text "null" for JSON nulls, which is shown
                                // as empty instead.
                                if (notestr != null && "null".equals(notestr)) {
                                    notestr = "";
                                }
                                if (sitestr != null && "null".equals(sitestr)) {
                                    sitestr = "";
                                }
                                // Site and note get their display prefixes ("site:" and "note:")
                                // here, so the adapter receives ready-made text.
                                list.add(new KuaiDi(typestr, timestr, adressstr, "站点：" + sitestr, "备注：" + notestr));
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error keeps whatever rows were already added; the adapter below
                        // is still built from them.
                        e.printStackTrace();
                    }
                    // The adapter is built on the worker thread but only attached on the UI
                    // thread.
                    adapter = new KuaiDiAdapter(this, list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TimeLine.setAdapter(adapter);
                            ProgressDismiss();
                            if (list != null && list.size() != 0) {
                                // After the initial load ("0"), the server is asked which button
                                // to show. After a sign ("1"), Status has already been flipped
                                // locally, so the query is skipped.
                                if ("0".equals(index)) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RefreshTheButtonTitle(Urlstring);
                                        }
                                    }).start();
                                }
                            } else {
                                // With no history, the button falls back to the local Status and
                                // day check.
                                gengxinTheButtonStatus();
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDismiss();
                            gengxinTheButtonStatus();
                            Toast.makeText(GaoDeMapActivity.this, mesgStr, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                // A non-200 reply and any exception both end in the generic network error, which
                // also refreshes the button.
                showTheInfoWrong();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showTheInfoWrong();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }
//-------------get the place info----------

    public void RefreshPlaceInfo(final String addressstring, String urlString) {
        // Worker-thread GET for the site lookup; its outcome decides StationStr and the text of
        // the address label.
        HttpURLConnection urlConn = null;
        try {
//           获得连接对象
            URL url = new URL(urlString);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setReadTimeout(10000);
            urlConn.setConnectTimeout(10000);
            urlConn.connect();
//            获得请求信息
            int statuscode = urlConn.getResponseCode();
            if (statuscode == 200) {
                InputStream inputStream = urlConn.getInputStream();
                byte[] infodata = UserDefult.readStream(inputStream);

                String dataStr = new String(infodata, "UTF-8");
                Map<String, String> map = UserDefult.getMapForJson(dataStr);
                String status = map.get("status");
                final String mesgStr = map.get("msg");
                if ("1".equals(status)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the server reports no matching site, the geocoded address
                            // becomes StationStr and the server's text is shown as a toast.
                            if ("未匹配站点".equals(mesgStr)) {
                                StationStr = addressstring;
                                Toast.makeText(GaoDeMapActivity.this, mesgStr, Toast.LENGTH_SHORT).show();
                            } else {
                                StationStr = mesgStr;
                            }
                            address.setText(StationStr);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            address.setText(addressstring);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        address.setText(addressstring);
                    }
                });
            }
        } catch (Exception e) {
            // On an exception the label stays blank, as cleared in onRegeocodeSearched.
            e.printStackTrace();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }
//      --------signInTheAdress-----

    public void SignInTheAdress(final String remarkStr, final String adressstr, String imagdata) {
        // Posts one sign record on a worker thread; a success flips Status and reloads the
        // timeline.
        HttpURLConnection urlConn = null;
        // Keeps the action code as it was at submit time, so the toggle below is based on what was
        // actually sent.
        String SignString=Status;
        String uuidstring=makeTheUUID();
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("action",SignString);
            params.put("account", UserName);
            params.put("latitude", latStr);
            params.put("longitude", lngStr);
            params.put("position", adressstr);
            params.put("note", remarkStr);
            params.put("UUID",uuidstring);
            // photoBase64 is added only when photo data was passed in.
            if(!"".equals(imagdata)){
                params.put("photoBase64", imagdata);
            }

            URL url = new URL(Urlstring);
            urlConn = (HttpURLConnection) url.openConnection();
            StringBuilder data = new StringBuilder();
            // Builds the form body as key=encoded-value pairs joined by "&". For example action
            // "1" and note "a b" give "action=1&note=a+b". HashMap order is unspecified, which the
            // form format does not mind.
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    data.append(entry.getKey()).append("=");
                    data.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    data.append("&");
                }
                // Drops the trailing "&" left by the loop.
                data.deleteCharAt(data.length() - 1);
            }
            byte[] entity = data.toString().getBytes();//生成实体数据
            // Posts have a 30-second connect timeout, longer than the 10 seconds used for the GET
            // requests.
            urlConn.setConnectTimeout(30000);
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Content-Length", String.valueOf(entity.length));
            urlConn.setRequestProperty("Charset", "UTF-8");
            OutputStream outStream = urlConn.getOutputStream();
            outStream.write(entity);
            outStream.flush();
            int statuscode = urlConn.getResponseCode();
            if (statuscode == 200) {
                InputStream inputStream = urlConn.getInputStream();
                byte[] infodata = UserDefult.readStream(inputStream);
                String dataStr = new String(infodata, "UTF-8");
                Map<String, String> map = UserDefult.getMapForJson(dataStr);
                String status = map.get("status");
                final String mesgStr = map.get("msg");
                if ("1".equals(status)) {
                    // Saves today's day of the month so that on a different day
                    // gengxinTheButtonStatus resets the button to sign-in.
                    UserDefult.saveNowDay(this, nowDayStr);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Flips the action code after success: a sign-in ("1") makes the next
                            // action sign-off ("2"), and the reverse.
                            if("1".equals(SignString)){
                                Status="2";
                            }
                            if("2".equals(SignString)){
                                Status="1";
                            }
                            gengxinTheButtonStatus();
                            RefreshTheView();
                            // Reloads the history with index "1"; that load hides the overlay and
                            // skips the status query.
                            buildTheTimeLine("1");

                            SureBtn.setEnabled(true);
                            Toast.makeText(GaoDeMapActivity.this, mesgStr, Toast.LENGTH_SHORT).show();
                            // Clears the stored photo so the next sign cannot reuse it.
                            UserDefult.saveImageInfo(GaoDeMapActivity.this, "");
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDismiss();
                            SureBtn.setEnabled(true);
                            Toast.makeText(GaoDeMapActivity.this, mesgStr, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                showTheSignWrong();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showTheSignWrong();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }
//   -------------get the button text----------

    public void RefreshTheButtonTitle(String urlString) {
        // Action 3 asks the server for the last sign type. A msg of "1" makes the next action
        // sign-off, "2" makes it sign-in, and any other value leaves Status as it is.
        String StringUrl = urlString + "?action=3&account=" + UserName;
        HttpURLConnection urlConn = null;
        try {
//           获得连接对象
            URL url = new URL(StringUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setReadTimeout(10000);
            urlConn.setConnectTimeout(10000);
            urlConn.connect();
//            获得请求信息
            int statuscode = urlConn.getResponseCode();
            if (statuscode == 200) {
                InputStream inputStream = urlConn.getInputStream();
                byte[] infodata = UserDefult.readStream(inputStream);

                String dataStr = new String(infodata, "UTF-8");
                Map<String, String> map = UserDefult.getMapForJson(dataStr);
                String status = map.get("status");
                String mesgStr = map.get("msg");
                if ("1".equals(status)) {
                    if ("1".equals(mesgStr)) {
                        Status = "2";
                    }
                    if ("2".equals(mesgStr)) {
                        Status = "1";
                    }
                }
            }
            // The button is refreshed on the UI thread whatever the reply, non-200 included.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gengxinTheButtonStatus();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gengxinTheButtonStatus();
                }
            });
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    //     --------------Refresh the view-------------
    private void RefreshTheView() {
        // Closes the note panel and enables the buttons again that the sure button disabled.
        RemarkText.setText("");
        RemarkView.setVisibility(View.INVISIBLE);
        BackBtn.setEnabled(true);
        RefreshBtn.setEnabled(true);
        QianBtn.setEnabled(true);
    }

//    -----------------------------------method public -------------------------------------------
    public static String dateToStamp() {
        // Current epoch milliseconds as decimal text; it is used both when saving the session
        // start and when comparing against it.
        long timeStamp = System.currentTimeMillis();
        String time = String.valueOf(timeStamp);
        return time;
    }

    public String StringData() {
        Calendar c = Calendar.getInstance();
        // Time fields are always read in the fixed GMT+8 zone, whatever the device zone is.
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String mYear = String.valueOf(c.get(Calendar.YEAR)); // 获取当前年份
        String mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);// 获取当前月份
        String mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));// 获取当前月份的日期号码
        String mWay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));//获取星期
        String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));//时
        String minute = String.valueOf(c.get(Calendar.MINUTE));//分
        String mSecond = String.valueOf(c.get(Calendar.SECOND));//秒
        String timestr = "";
        // Side effect: today's day of the month becomes the nowDayStr that the button logic
        // compares against.
        nowDayStr = mDay;
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each value maps to a
        // localized name.
        if ("1".equals(mWay)) {
            mWay = getResources().getString(R.string.Sunday);
        } else if ("2".equals(mWay)) {
            mWay = getResources().getString(R.string.Monday);
        } else if ("3".equals(mWay)) {
            mWay = getResources().getString(R.string.Tuesday);
        } else if ("4".equals(mWay)) {
            mWay = getResources().getString(R.string.Wednesday);
        } else if ("5".equals(mWay)) {
            mWay = getResources().getString(R.string.Thursday);
        } else if ("6".equals(mWay)) {
            mWay = getResources().getString(R.string.Friday);
        } else if ("7".equals(mWay)) {
            mWay = getResources().getString(R.string.Saturday);
        }
        // Only the minute is zero-padded. For example 9 h and 5 min give "9:05", while hour, month
        // and day stay unpadded.
        if (minute.length() == 1) {
            timedateStr = hour + ":0" + minute + " " + mYear + "." + mMonth + "." + mDay + " " + mWay;
            timestr = getResources().getString(R.string.nowtime) + "：" + hour + ":0" + minute + "," + mYear + "-" + mMonth + "-" + mDay + " " + mWay;
        } else {
            timedateStr = hour + ":" + minute + " " + mYear + "." + mMonth + "." + mDay + " " + mWay;
            timestr = getResources().getString(R.string.nowtime) + "：" + hour + ":" + minute + "," + mYear + "-" + mMonth + "-" + mDay + " " + mWay;
        }
        return timestr;
    }

    /**
     * 获取位置权限
     */
    public void showContacts() {
        // Grants or asks for fine location; request code 100 leads back to initLocation in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        } else {
            initLocation();
        }
    }

    //表格请求失败：关闭进度条，更新按钮，提示
    private void showTheInfoWrong() {
        // Callable from worker threads because it posts all UI work to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDismiss();
                gengxinTheButtonStatus();
                Toast.makeText(GaoDeMapActivity.this, getResources().getString(R.string.webwrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    //签到请求失败：关闭进度条，恢复签到按钮，提示
    private void showTheSignWrong() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDismiss();
                SureBtn.setEnabled(true);
                Toast.makeText(GaoDeMapActivity.this, getResources().getString(R.string.webwrong), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the three overlay images and spins loadingImg with the tip animation; the linear
     * interpolator keeps the speed constant.
     */
    public void ProgressShow() {
        backImg.setVisibility(View.VISIBLE);
        loadingImg.setVisibility(View.VISIBLE);
        prinotoImg.setVisibility(View.VISIBLE);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        if (operatingAnim != null) {
            loadingImg.startAnimation(operatingAnim);
        }
    }

    public void ProgressDismiss() {
        backImg.setVisibility(View.INVISIBLE);
        loadingImg.setVisibility(View.INVISIBLE);
        prinotoImg.setVisibility(View.INVISIBLE);
        // Hides the overlay and stops the rotation; it is harmless to call when nothing is shown.
        loadingImg.clearAnimation();
    }

    /**
     * Shows a dialog with a centred custom title and the given message; the positive button only
     * closes it.
     */
    private void CancelDiallocation(String message) {
        LinearLayout layout = new LinearLayout(this);
        TextView tv = new TextView(this);
        tv.setText("\n" +message);
        tv.setTextSize(17f);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(tv, pm);
        layout.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.title));
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);

        AlertDialog.Builder aa = new AlertDialog.Builder(this);
        aa.setCustomTitle(title);
        aa.setView(layout);
        aa.setPositiveButton(getResources().getString(R.string.nowknow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        aa.create();
        aa.show();
    }
}
