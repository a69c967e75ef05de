/*
 * Runs an attendance screen that finds the device on a Baidu map, matches the position to a
 * server-side station, and posts sign-in or sign-off records with an optional photo. onCreate
 * builds the server URL and the encrypted account, loads the sign history and starts a thread that
 * asks for a fresh fix every 30 seconds. Each fix flows through MyLocationListenner,
 * buildlocation, getdata (reverse geocoding) and buildThePlace, which fills AddressStr, StationStr
 * and the latStr/lngStr snapshot. BuildTheQianInfo then checks the 30-minute session and the photo
 * rule before getReadyToUpload and SignInTheAdress send the form. After that, Status flips and the
 * timeline reloads. Network calls run on plain threads and post UI changes back through
 * runOnUiThread.
 */
package com.prinoto.ehrapp.kayangehr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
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
 * Holds all screen state in fields shared between the UI thread and the worker threads. Status,
 * StationStr and the coordinate strings are written by one path and read by another, so the order
 * of callbacks matters.
 */
public class BaiDuMapActivity extends Activity {

    //定位相关
    private static final int accuracyCircleFillColor = 0xAAFFFF88;//圆圈的背景
    private static final int accuracyCircleStrokeColor = 0xAA00FF00;//圆圈的边缘颜色
    /**
     * Rebuilt from the server on every GetTheInfo call; an empty list means no records yet.
     */
    private List<KuaiDi> list;//时间表的列表
    private KuaiDiAdapter adapter;//时间表的适配器
    private ListView TimeLine;//时间表
    /**
     * Base LocationService endpoint; every request adds its own action value, or posts to it
     * directly for signing.
     */
    private String Urlstring;//后台统一地址
    private TextView address;//详细地址
    /**
     * Starts as Baidu's address string for the latest fix, then gets the first nearby POI name
     * appended in getdata.
     */
    private String AddressStr="";//百度返回地址
    /**
     * Station name matched by the server, or the plain address when nothing matched; empty until
     * the first match reply arrives.
     */
    private String StationStr="";//匹配结果
    private Button BackBtn,RefreshBtn,QianBtn,SureBtn,SubmitBtn;//返回按钮，刷新按钮，签到按钮,确认签到按钮,拍照按钮
    private TextView TimeText,StatusText;//时间文本显示，当前签到签退状态
    private String UserName;//用户名
    /**
     * "1" means the next action is sign-in and "2" means sign-off; it is sent as the action value
     * of the sign request.
     */
    private String Status="1";//当前签到还是签退的状态
    private EditText RemarkText;//备注信息
    private LinearLayout RemarkView;//显示备注那一块的布局
    private ImageView loadingImg,prinotoImg,backImg;//进度条，启动时的动画,背景色
    /**
     * Day of month as text, set as a side effect of StringData and compared with the saved day to
     * reset Status on a new day.
     */
    private String nowDayStr;//获取现在是每月的几号
    private String UserNameStr="";//用户名
    /**
     * "1" when the saved flag requires a photo; it decides whether the photo button shows and
     * whether signing without a photo is blocked.
     */
    private String UploadImage="";//判断是不是可以拍照的

    //百度地图相关
    private MyLocationData locData;
    private float mCurrentAccracy;
    private float direction;
    BitmapDescriptor mCurrentMarker;
    TextureMapView mMapView;
    BaiduMap mBaiduMap;
    Button requestLocButton;
    RadioGroup.OnCheckedChangeListener radioButtonListener;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Compass bookkeeping; the map marker below uses a fixed direction instead of these values.
     */
    private Double lastX = 0.0;
    private int mCurrentDirection = 0;
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    /**
     * Lets only the first fix recentre and zoom the map, so later fixes do not pull the view away
     * from where the user panned.
     */
    boolean isFirstLoc = true;// 是否首次定位
    private LocationClient locationClient = null;//定位服务客户端
    /**
     * Coordinates of the most recent fix, overwritten on every callback.
     */
    private String latString="";//纬度信息
    private String lngString="";//经度度信息

    //用户名的AES加密
    private static final String Key="YOUR_AES_KEY_016";
    /**
     * Key and IV passed to AESJava.Encrypt to turn the stored account into the account value sent
     * in every request.
     */
    private static final String IVParameter="0392039203920300";

    //用于显示的时间
    private String timedateStr="";


    //点击签到后，保存的纬度信息
    private String latStr;
    //点击签到再获取的，保存的经度信息
    private String lngStr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the window, finds the views, builds the server URL and encrypted account, loads
        // the history, prepares the map, records the session start and starts the periodic
        // location thread. The history request needs UserName and Urlstring, so those are computed
        // before buildTheTimeLine is called.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //设置页面的展示样式
        setContentView(R.layout.activity_bai_du_map);
        // Only runs above API 27, the level where the hidden-API warning dialog that
        // closeAndroidPDialog suppresses can appear.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1){
            closeAndroidPDialog();
        }
        //获取控件
        backImg=findViewById(R.id.backImg);
        loadingImg=findViewById(R.id.img_y);
        prinotoImg=findViewById(R.id.img_k);
        BackBtn=findViewById(R.id.gobackbtn);
        RefreshBtn=findViewById(R.id.refreshbtn);
        QianBtn=findViewById(R.id.sureBtn);
        TimeText=findViewById(R.id.timetext);
        // Calling StringData here also sets nowDayStr and timedateStr, which the button logic and
        // camera screen read later.
        TimeText.setText(StringData());
        StatusText=findViewById(R.id.statustext);
        TimeLine=findViewById(R.id.timeline);
        RemarkText=findViewById(R.id.remarktext);
        RemarkView=findViewById(R.id.remarkview);
        address=findViewById(R.id.address);
        SureBtn=findViewById(R.id.makebtn);
        SubmitBtn=findViewById(R.id.submitbtn);
        SharedPreferences sharedPreferences2 =getSharedPreferences("Uploadstr", Context.MODE_PRIVATE);
        UploadImage=sharedPreferences2.getString("Uploadstring", "");
        // The photo button stays hidden unless the saved flag is exactly "1".
        if ("1".equals(UploadImage)){
            SubmitBtn.setVisibility(View.VISIBLE);
        }
        //获取后台跳转的网址，在本文件进行切换获得自己需要的网址
        Intent intent=this.getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");
        // The bundle is read without a null check, so this screen must be started with a "bundle"
        // extra that holds UrlString.
        String urlStr=bundle.getString("UrlString");
        String getString= UserDefult.selectLoginString(urlStr);
        // Swaps one path segment of the login URL, so the stored URL must contain "AppCheckServer"
        // for the LocationService endpoint to be formed.
        Urlstring=getString.replace("AppCheckServer","PortalMobile/LocationService");
        //获取用户名进行加密
        SharedPreferences sharedPreferences =getSharedPreferences("accountstr", Context.MODE_PRIVATE);
        UserNameStr = sharedPreferences.getString("account", "");
        UserName= AESJava.Encrypt(UserNameStr,Key,IVParameter);
        //建立表的数组，获取进入表的行数
        list=new ArrayList<KuaiDi>();
        // Index "0" marks the first load: after the list arrives, the server is also asked for the
        // current sign state to set the button label.
        buildTheTimeLine("0");
        //地图引入并设置
        mMapView = findViewById(R.id.bmapView);
        //不显示百度地图的logo和缩放控件
        View child = mMapView.getChildAt(1);
        if (child != null && (child instanceof ImageView || child instanceof ZoomControls)) {
            child.setVisibility(View.INVISIBLE);
        }
        //不需要看到比例尺
        mMapView.showScaleControl(false);
        //不需要看到缩放按钮
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();
        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        //获取进入app的时间，进行session判断
        String nowtime=dateToStamp();
        // Stores the entry time in milliseconds; makesureSession compares against it to enforce
        // the 30-minute window.
        UserDefult.saveNowTime(this,nowtime);
        // Starts the 30-second relocation loop; its first pass posts startLocation at once, which
        // gives the initial fix.
        reflashTheLocation();
    }


    /**触发器开始定位,判断当前的系统版本是不是6.0以后，6.0以后的版本需要动态获取权限*/
    public void startLocation(){
        // From API 23 on, location permission has to be granted at runtime, so showContacts checks
        // or requests it before initLocation runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showContacts();
        }else{
            initLocation();
        }
    }

    /**定位到自己并显示定位的样式*/
    private void buildlocation(BDLocation location){
        //设置显示签到时间
        TimeText.setText(StringData());
        //设置我的定位
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(100).latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
        mBaiduMap.setMyLocationData(locData);
        if (isFirstLoc) {
            //点击/地图打开的时候定位到自己
            LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
            //设置地图显示层级
            MapStatusUpdate status = MapStatusUpdateFactory.newLatLngZoom(ll,Float.parseFloat("18"));
            mBaiduMap.animateMapStatus(status);
            isFirstLoc = false;
        }
    }

    /**自己设置的定位规则*/
    private void initLocation(){
        //通过定位准备
        locationClient = new LocationClient(this);
        // 设置定位条件
        LocationClientOption option = new LocationClientOption();
        //可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，默认gcj02，设置返回的定位结果坐标系
        option.setCoorType("bd09ll");
        //可选，是否需要周边POI信息
        option.setIsNeedLocationPoiList(true);
        //可选，设置是否需要地址信息，默认为无地址
        option.setIsNeedAddress(true);
        //可选，是否需要位置描述信息，默认为不需要，即参数为false
        option.setIsNeedLocationDescribe(true);
        //可选，设置发起定位请求的间隔，int类型，单位ms
        option.setScanSpan(3000);
        //可选，设置是否使用gps，默认false
        option.setOpenGps(true);
        //可选，设置是否当GPS有效时按照1S1次频率输出GPS结果，默认false
        option.setLocationNotify(true);
        //可选，定位SDK内部是一个service，并放到了独立进程。
        //设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        option.setIgnoreKillProcess(false);
        //可选，设置是否忽略缓存异常
        option.SetIgnoreCacheException(false);
        //如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
        option.setWifiCacheTimeOut(5*60*1000);
        //可选，设置是否允许模拟GPS
        option.setEnableSimulateGps(false);
        //设置所有的设置规则
        locationClient.setLocOption(option);
        //设置监听
        locationClient.registerLocationListener(myListener);
         //开始定位
        locationClient.start();
    }


    /**通过经度和纬度获取准确的地址*/
    private void getdata(LatLng ll){
        // 反地理编码查询
        GeoCoder geoCoder = GeoCoder.newInstance();
        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
                    //详细地址获取失败
                }
            }
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                address.setVisibility(View.VISIBLE);
                //获取周边poi信息
                List<PoiInfo> poiList = result.getPoiList();
                //在此进行查询本地的所有地址情况
                if (null!=poiList && !poiList.isEmpty()){
                    // Example: address "X Road 5" and first POI "Y Tower" give "X Road 5 Y Tower",
                    // which becomes the text sent for station matching.
                    AddressStr=AddressStr+" "+poiList.get(0).name;
                }
                //把开始获取到的纬度经度信息赋予全局变量中
                latStr=latString;
                lngStr=lngString;
                address.setText("");
                buildThePlace(AddressStr);
                // The GeoCoder is single-use: it is created per call and destroyed once its reply
                // is handled.
                geoCoder.destroy();
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(listener);
        //设置反地理编码位置坐标
        ReverseGeoCodeOption op = new ReverseGeoCodeOption();
        op.location(ll);
        geoCoder.reverseGeoCode(op);
    }


    //定位接口获取
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            //mapView 销毁后不在处理新接收的位置
            if (location == null || mMapView == null) {
                return;
            }
            //定位到自己，显示自己定位的相关信息
            buildlocation(location);
            //获取详细的地址
            AddressStr=location.getAddrStr();
            //百度地图的坐标信息
            mCurrentLat = location.getLatitude();
            mCurrentLon = location.getLongitude();
            mCurrentAccracy = location.getRadius();
            latString=String.valueOf(mCurrentLat);
            lngString=String.valueOf(mCurrentLon);
            //拿到经度和纬度对某处的地址进行查询
            LatLng ll = new LatLng(location.getLatitude(),location.getLongitude());
            getdata(ll);
            // Stopping after one fix turns each startLocation call into a one-shot request; the
            // 30-second thread and the refresh button start new ones.
            locationClient.stop();
            ProgressDismiss();
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }



    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //关闭定位图层
        if (locationClient != null) {
            // Stops a client that may still be running, then interrupts the relocation thread so
            // its sleep throws and the loop returns.
            locationClient.stop();
        }
        locationThread.interrupt();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }

    /**回上一个页面*/
    public void BackToUp(View v){
        // Bound to the back button from the layout; it just closes this screen.
        finish();
    }


    /** 刷新，显示加载动画，执行定位的方法*/
    public void UpdateTheInfo(View v){
        ProgressShow();
        startLocation();
    }


    /**0:表格更新,1:签到签退执行的操作,2:表格区域刷新，不进行签到状态的更新*/
    public void buildTheTimeLine(final String index){
        final String urlString=Urlstring+"?action=0"+"&account="+UserName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetTheInfo(urlString,index);
            }
        }).start();
    }


    /**刷新定位地址精准的自己*/
    public void buildThePlace(final String address){
        final String urlstrng = Urlstring + "?action=4" + "&account=" + UserName + "&latitude=" + latStr +
                "&longitude=" + lngStr;
        new Thread(new Runnable() {
            @Override
            public void run() {
                RefreshPlaceInfo(address,urlstrng);
            }
        }).start();
    }


    /**签到相关按钮的点击处理*/
    public void BuildTheQianInfo(View v) throws UnsupportedEncodingException {
       int id=v.getId();
       switch (id){
           case R.id.sureBtn:
               // Signing is only allowed within 30 minutes of entering the screen; after that a
               // session message is shown instead.
               boolean indexSession=makesureSession();
               if (indexSession){
                   RemarkView.setVisibility(View.VISIBLE);
                   // Back, refresh and sign are disabled while the remark panel is open, so the
                   // location and screen cannot change under a pending sign.
                   BackBtn.setEnabled(false);
                   RefreshBtn.setEnabled(false);
                   QianBtn.setEnabled(false);
               }else{
                   String session=getResources().getString(R.string.session);
                   Toast.makeText(BaiDuMapActivity.this,session,Toast.LENGTH_SHORT).show();
               }
               break;
           case R.id.cancelbtn:
               RemarkView.setVisibility(View.INVISIBLE);
               BackBtn.setEnabled(true);
               RefreshBtn.setEnabled(true);
               QianBtn.setEnabled(true);
               break;
           case R.id.makebtn:
               boolean indexSession1=makesureSession();
               if (indexSession1){
                   SharedPreferences sharedPreferences =getSharedPreferences("imagebasestr", Context.MODE_PRIVATE);
                   // The camera screen is expected to leave a Base64 photo under "imagebase"; an
                   // empty value means no photo was taken.
                   String resulStr=sharedPreferences.getString("imagebase", "");
                   if (TextUtils.isEmpty(resulStr)||"".equals(resulStr)){
                       //没有已拍摄的照片时，根据是否要求拍照决定提示还是直接签到
                       if ("1".equals(UploadImage)){//远程调用判断
                           String photostring=getResources().getString(R.string.getphoto);//应该拍摄照片的内容
                           // With photo required and none taken, only a notice dialog is shown and
                           // nothing is uploaded.
                           CancelDiallocation(photostring);
                       }else{
                           // No photo required, so the sign request goes out with an empty image,
                           // and the photoBase64 field is left out.
                           getReadyToUpload("");
                       }
                   }else{
                       getReadyToUpload(resulStr);
                   }
               }else{
                   String session=getResources().getString(R.string.session);
                   Toast.makeText(BaiDuMapActivity.this,session,Toast.LENGTH_SHORT).show();
               }
               break;
           case R.id.submitbtn:
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                   //开通了相机权限之后再进行操作
                   if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                       gotoMakeThePhoto();
                   }else{
                       // Request code 99 is matched in onRequestPermissionsResult, which opens the
                       // camera once the grant arrives.
                       ActivityCompat.requestPermissions(this,
                               new String[]{Manifest.permission.CAMERA},
                               99);
                   }
               }else{
                   gotoMakeThePhoto();
               }
               break;
       }
    }

    /**
     * Returns true when no more than 1,800,000 ms (30 minutes) have passed since the time saved in
     * onCreate. Example: saved 1,000,000 and now 1,900,000 gives a difference of 900,000, which is
     * still inside the session.
     */
    public boolean makesureSession(){
        boolean inSession=false;
        SharedPreferences sharedPreferences2=getSharedPreferences("nowtimestr", Context.MODE_PRIVATE);
        String nowstr=sharedPreferences2.getString("nowtime", "");
        // Expects the saved value to be a number; parseLong throws on an empty string.
        long oldtime=Long.parseLong(nowstr);
        long nowtime=Long.parseLong(dateToStamp());
        if (nowtime-oldtime<=1800000){
            inSession=true;
        }
        return inSession;
    }

    private Thread locationThread;//每30秒重新定位的线程

    /**
     * Posts startLocation to the UI thread every 30 seconds while the counter is at most 1800.
     * That makes 61 passes, at 0, 30 … 1800 seconds, before the loop ends with the counter at
     * 1830. The final check then always shows the session-expired toast, about 30 minutes after
     * start.
     */
    private void reflashTheLocation(){
        locationThread=new Thread(){
            @Override
            public void run() {

                int seconds=0;//定位计时，单位秒，每30秒定位一次
                while(seconds<=30 * 60){
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startLocation();
                            }
                        });
                        seconds += 30;
                        // Interruption during this sleep, as triggered by onDestroy, is the only
                        // early exit: the catch returns and no expiry toast is shown.
                        sleep(30*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                if (seconds >30 * 60) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String session=getResources().getString(R.string.session);
                            Toast.makeText(BaiDuMapActivity.this,session,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        locationThread.start();
    }



    /**回调函数，当用户同意了之后，执行相机的操作*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 99 is the camera request from the photo button and code 100 is the location request
        // from showContacts. A denial or a cancelled request, which gives empty results, only
        // shows a toast.
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                boolean indexSuccess=false;
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    indexSuccess=true;
                }
                if (indexSuccess) {
                    gotoMakeThePhoto();
                } else {
                    //没有相机权限时进行提示
                    String permiss=getResources().getString(R.string.permission);
                    Toast.makeText(BaiDuMapActivity.this,permiss,Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 100: {
                // Location granted: the client is built and started now, since startLocation
                // returned without starting it.
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                }else{
                    String permiss=getResources().getString(R.string.location);
                    Toast.makeText(BaiDuMapActivity.this,permiss,Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    //签到向接口发送签到信息
    private void getReadyToUpload(final String imagdata) {
        // Blocks signing until at least one fix has produced an address and reverse geocoding has
        // frozen latStr; before that only a toast is shown.
        if ("".equals(AddressStr)||latStr==null){
            Toast.makeText(this,getResources().getString(R.string.adressempety),Toast.LENGTH_SHORT).show();

        }else{
            final String remarkStr=RemarkText.getText().toString();
            final String adressstr;
            // Prefers the matched station name and falls back to the raw address when no station
            // reply has arrived yet.
            if ("".equals(StationStr)){
                adressstr=AddressStr;
            }else{
                adressstr=StationStr;
            }
            ProgressShow();
            // Disabled until SignInTheAdress posts a success or failure back, which stops
            // duplicate submissions while the request runs.
            SureBtn.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SignInTheAdress(remarkStr,adressstr,imagdata);
                }
            }).start();
        }
    }


    /**跳转到相机去拍摄图片*/
    private void gotoMakeThePhoto(){
        // Opens the camera screen with the display time, the place (the station, or the address
        // when there is no match) and the plain account name.
        Intent intent_fileUpload = new Intent(this,MyCameraActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("timestring",timedateStr);
        if ("未匹配站点".equals(StationStr)||"".equals(StationStr)){
            bundle.putString("addressstring",AddressStr);
        }else{
            bundle.putString("addressstring",StationStr);
        }
        bundle.putString("usernamestring",UserNameStr);
        intent_fileUpload.putExtra("bundle", bundle);
        startActivity(intent_fileUpload);
    }


    /**关闭android9.0上调用隐藏API时的警告弹窗*/
    private void closeAndroidPDialog(){
        // Each reflective step is in its own try block, so a missing class or field only logs a
        // stack trace and the screen carries on. The second block sets ActivityThread's
        // mHiddenApiWarningShown flag to true on the current instance.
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


    /**获取手机唯一标识吗*/
    public String makeTheUUID(){
        // Reads ANDROID_ID through Settings.System and upper-cases it; the result is sent as the
        // UUID field of every sign request.
        String androidID=Settings.System.getString(this.getContentResolver(),Settings.System.ANDROID_ID);
        String UUIDStr=androidID.toUpperCase();
        return UUIDStr;
    }

    /**根据一些签到的状态来确定按钮的文字，是签到还是签退*/
    public void gengxinTheButtonStatus(){
        SharedPreferences sharedPreferences =getSharedPreferences("nowdaystr", Context.MODE_PRIVATE);
        String nowDay=sharedPreferences.getString("nowday", "");
        if ((!TextUtils.isEmpty(nowDay))&&!nowDay.equals(nowDayStr)){
            Status="1";
            QianBtn.setText(getResources().getString(R.string.signin));
            StatusText.setText(getResources().getString(R.string.signin));
        }else{
            if ("2".equals(Status)){
                QianBtn.setText(getResources().getString(R.string.signoff));
                StatusText.setText(getResources().getString(R.string.signoff));
            }else{
                QianBtn.setText(getResources().getString(R.string.signin));
                StatusText.setText(getResources().getString(R.string.signin));
            }
        }
        RemarkText.setText("");
    }

    /*
     * ----------------------------------------------------http网络详细处理
     * 和接口进行链接的方法，进行网络请求
     */

    /**签到签退界面
     * action 0:获取表的信息，更新UI的操作放入runOnUiThread中，需要调用另一接口
     */
    public void GetTheInfo(String urlString,final String index){
        HttpURLConnection urlConn=null;
        try {
            URL url=new URL(urlString);
            urlConn=(HttpURLConnection)url.openConnection();
            urlConn.setRequestMethod("GET");//请求方式
            urlConn.setReadTimeout(10000);//响应时间
            urlConn.setConnectTimeout(10000);//延时
            urlConn.connect();
            int code=urlConn.getResponseCode();
            if (code==200){
                InputStream inputStream=urlConn.getInputStream();
                final byte[] data=UserDefult.readStream(inputStream);
                String dataStr=new String(data,"UTF-8");
                Map<String,String> map=UserDefult.getMapForJson(dataStr);
                String status=map.get("status");
                final String mesgStr=map.get("msg");
                if ("1".equals(status)){
                    try {
                        // A new list is built for each response, so rows never pile up across
                        // reloads.
                        list=new ArrayList<KuaiDi>();
                        final JSONArray jsonArray=new JSONArray(mesgStr);
                        for (int i=0;i<jsonArray.length();i++){
                            JSONObject jsonObject=jsonArray.getJSONObject(i);
                            if (jsonObject!=null){
                                String typestr=jsonObject.optString("SignType");
                                String timelong=jsonObject.optString("SignTime");
                                // Replaces the date-time "T" separator with a space for display.
                                String timestr=timelong.replace("T"," ");
                                String adressstr=jsonObject.optString("SignLocation");
                                String notestr=jsonObject.optString("SignNote");
                                String sitestr=jsonObject.optString("SiteTitle");
                                // optString yields the text "null" for JSON nulls, so those are
                                // blanked before the labels are added.
                                if ((notestr!=null)&&"null".equals(notestr)){
                                    notestr="";
                                }
                                if ((sitestr!=null)&&"null".equals(sitestr)){
                                    sitestr="";
                                }
                                list.add(new KuaiDi(typestr,timestr,adressstr,"站点："+sitestr,"备注："+notestr));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A JSON parse failure above still binds whatever rows were read before the
                    // error.
                    adapter=new KuaiDiAdapter(this,list);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TimeLine.setAdapter(adapter);
                            ProgressDismiss();
                            // With records present and index "0", the server's sign state is
                            // fetched on another thread. With no records the button is set from
                            // local Status, which stays "1" unless changed.
                            if ((list!=null)&&list.size()!=0){
                                if ("0".equals(index)){
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RefreshTheButtonTitle(Urlstring);
                                        }
                                    }).start();
                                }
                            }else{
                                //刷新了运行状态，文字变化，在UI上做个文字修改
                                gengxinTheButtonStatus();
                            }

                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDismiss();
                            //刷新了运行状态，文字变化，在UI上做个文字修改
                            gengxinTheButtonStatus();
                            // The server's msg text is shown as-is when the status is not "1".
                            Toast.makeText(BaiDuMapActivity.this,mesgStr,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }else{
                showTheInfoWrong();
            }
        }catch (Exception e){
            e.printStackTrace();
            showTheInfoWrong();
        }finally {
            if (urlConn!=null){
                urlConn.disconnect();
            }
        }
    }

    /**
     * 根据经度纬度判断自己所在的地点
     * @param urlString 查询站点的地址
     */
    public void RefreshPlaceInfo(final String addressstring,String urlString){
        HttpURLConnection urlConn=null;
        try {
            URL url1=new URL(urlString);
            urlConn=(HttpURLConnection)url1.openConnection();
            urlConn.setRequestMethod("GET");//请求方式
            urlConn.setReadTimeout(10000);//响应时间
            urlConn.setConnectTimeout(10000);//延时
            urlConn.connect();
            int code=urlConn.getResponseCode();
            if (code==200){
                InputStream inputStream=urlConn.getInputStream();
                final byte[] data=UserDefult.readStream(inputStream);
                String dataStr=new String(data,"UTF-8");
                //地址匹配结果显示
                Map<String,String> map=UserDefult.getMapForJson(dataStr);
                String status=map.get("status");
                final String mesgStr=map.get("msg");
                if ("1".equals(status)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ("未匹配站点".equals(mesgStr)){
                                StationStr=addressstring;
                                Toast.makeText(BaiDuMapActivity.this,mesgStr,Toast.LENGTH_SHORT).show();

                            }else{
                                StationStr=mesgStr;//匹配站点的时候进行获取
                            }
                            address.setText(StationStr);
                        }
                    });
                }else{//失败的
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            address.setText(addressstring);
                        }
                    });
                }
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        address.setText(addressstring);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (urlConn!=null){
                urlConn.disconnect();
            }
        }
    }


    /**
     * 签到的网络请求
     * 参数 action 签到的意义
     *     参数 note 签到时的备注
     */
    public void SignInTheAdress(final String remarkStr, final String adressstr, final String imagdata){
        // Copied at the start, so the flip after success depends on the action actually sent, even
        // if Status changes during the request.
        final String SignString=Status;
        HttpURLConnection urlConn=null;
        final String uuidstring = makeTheUUID();//固定手机的id
        try {
            //*********************向服务器发的信息
            Map<String,String> params=new HashMap<String, String>();
            params.put("action",SignString);
            params.put("account",UserName);
            params.put("latitude",latStr);
            params.put("longitude",lngStr);
            params.put("position",adressstr);
            params.put("note",remarkStr);
            params.put("UUID",uuidstring);
            if (!"".equals(imagdata)){
                params.put("photoBase64",imagdata);
            }

            //************************************建立链接并拼接表单数据**********************************************
            URL url=new URL(Urlstring);
            urlConn=(HttpURLConnection)url.openConnection();
            StringBuilder data=new StringBuilder();
            if (params!=null && !params.isEmpty()){
                for (Map.Entry<String,String> entry:params.entrySet()){
                    data.append(entry.getKey()).append("=");
                    // Every value is URL-encoded as UTF-8; HashMap iteration means the field order
                    // in the body is not fixed.
                    data.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
                    data.append("&");
                }

                // Drops the trailing "&". Example: two entries give "a=1&b=2&", which becomes
                // "a=1&b=2".
                data.deleteCharAt(data.length()-1);
            }
            // getBytes uses the platform default charset; all values are already percent-encoded
            // ASCII at this point.
            byte[] entity=data.toString().getBytes();//生成实体数据
            urlConn.setConnectTimeout(30000);
            urlConn.setRequestMethod("POST");//请求方式
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Content-Length", String.valueOf(entity.length) );
            urlConn.setRequestProperty("Charset", "UTF-8" );
            OutputStream outStream=urlConn.getOutputStream();
            outStream.write(entity);
            outStream.flush();
            int code=urlConn.getResponseCode();
            if (code==HttpURLConnection.HTTP_OK){
                InputStream inputStream=urlConn.getInputStream();
                final byte[] data2= UserDefult.readStream(inputStream);
                String dataStr=new String(data2,"UTF-8");
                final Map<String,String> map=UserDefult.getMapForJson(dataStr);
                String resultNumber=map.get("status");
                final String resultMsg=map.get("msg");
               if ("1".equals(resultNumber)){
                   // The saved day lets gengxinTheButtonStatus reset to sign-in once the day of
                   // month changes.
                   UserDefult.saveNowDay(this,nowDayStr);
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           //把当前的按钮字符状态取反
                           if ("1".equals(SignString)){
                               // A successful sign-in makes the next action sign-off, and a
                               // successful sign-off makes it sign-in again.
                               Status="2";
                           }
                           if ("2".equals(SignString)){
                               Status="1";
                           }
                           //更新按钮状态，关闭进度条
                           gengxinTheButtonStatus();
                           RefreshTheView();
                           //刷新时间表
                           buildTheTimeLine("1");
                           SureBtn.setEnabled(true);
                           Toast.makeText(BaiDuMapActivity.this,resultMsg,Toast.LENGTH_SHORT).show();
                           // Clears the stored photo so the next sign cannot reuse it.
                           UserDefult.saveImageInfo(BaiDuMapActivity.this,"");
                       }
                   });
               }else{
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           ProgressDismiss();
                           SureBtn.setEnabled(true);
                           Toast.makeText(BaiDuMapActivity.this,resultMsg,Toast.LENGTH_SHORT).show();
                       }
                   });
               }
            }else{
                showTheSignWrong();

            }
        }catch (Exception e){
            e.printStackTrace();
            showTheSignWrong();
        }finally {
            if (urlConn!=null){
                urlConn.disconnect();
            }
        }
    }

    /**获取签到按钮的title实现刷新按钮*/
    public void RefreshTheButtonTitle(String urlString){
        String StringUrl=urlString+"?action=3"+"&account="+UserName;
        HttpURLConnection urlConn=null;
        try {
            URL url=new URL(StringUrl);
            urlConn=(HttpURLConnection)url.openConnection();
            urlConn.setRequestMethod("GET");//请求方式
            urlConn.setReadTimeout(10000);//响应时间
            urlConn.setConnectTimeout(10000);//延时
            urlConn.connect();
            int code=urlConn.getResponseCode();
            if (code==200){
                InputStream inputStream=urlConn.getInputStream();
                byte[] data=UserDefult.readStream(inputStream);
                String dataStr=new String(data,"UTF-8");
                Map<String,String> map=UserDefult.getMapForJson(dataStr);
                String status=map.get("status");
                String mesgStr=map.get("msg");
                //获取签到状态进行按钮文字改写的问题判断
                if ("1".equals(status)){
                    if ("1".equals(mesgStr)){
                        Status="2";
                    }
                    if ("2".equals(mesgStr)){
                        Status="1";
                    }
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //更新按钮状态，关闭进度条
                    gengxinTheButtonStatus();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gengxinTheButtonStatus();
                }
            });

        }finally {
            if (urlConn!=null){
                urlConn.disconnect();
            }
        }
    }

    //签到完成后恢复界面
    private void RefreshTheView(){
        RemarkText.setText("");
        RemarkView.setVisibility(View.INVISIBLE);
        BackBtn.setEnabled(true);
        RefreshBtn.setEnabled(true);
        QianBtn.setEnabled(true);
    }

    //获取时间的时间戳
    public static String dateToStamp() {
        long timeStamp = System.currentTimeMillis();
        String tis = String.valueOf(timeStamp);
        return tis;
    }

    /**获取当前的时间，周即几周的显示*/
    public String StringData() {
        Calendar c=Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String mYear = String.valueOf(c.get(Calendar.YEAR));
        String mMonth = String.valueOf(c.get(Calendar.MONTH) + 1);
        String mDay = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
        String mWay = String.valueOf(c.get(Calendar.DAY_OF_WEEK));
        String hour=String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        String minute=String.valueOf(c.get(Calendar.MINUTE));
        String seconds=String.valueOf(c.get(Calendar.SECOND));
        nowDayStr=mDay;
        // 星期转换为文字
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
        String resultStr="";
        // Only the minute is zero-padded. Example: 9:05 on day 3 of month 7 gives "9:05" with the
        // month and day unpadded.
        if (minute.length()==1){
            //显示值
            timedateStr=hour+":0"+minute+" "+mYear+"."+mMonth+"."+mDay+" "+mWay;
            resultStr=getResources().getString(R.string.nowtime)+"："+hour+":0" + minute + "," + mYear + "-" + (mMonth) + "-" + mDay + " " + mWay;

        }else{
            timedateStr=hour+":"+minute+" "+mYear+"."+mMonth+"."+mDay+" "+mWay;
            resultStr=getResources().getString(R.string.nowtime)+"："+hour+":" + minute + "," + mYear + "-" + (mMonth) + "-" + mDay + " " + mWay;
        }
        return resultStr;
    }


    /**动态申请权限*/
    public void showContacts() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //具有权限
            initLocation();
        }else {
            //不具有获取权限，需要进行权限申请
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }
    }


    //表格请求失败：关闭进度条，更新按钮，提示
    private void showTheInfoWrong(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDismiss();
                gengxinTheButtonStatus();
                Toast.makeText(BaiDuMapActivity.this,getResources().getString(R.string.webwrong),Toast.LENGTH_SHORT).show();
            }
        });
    }


    //签到请求失败：关闭进度条，恢复签到按钮，提示
    private void showTheSignWrong(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDismiss();
                SureBtn.setEnabled(true);
                Toast.makeText(BaiDuMapActivity.this,getResources().getString(R.string.webwrong),Toast.LENGTH_SHORT).show();
            }
        });
    }


    //显示加载动画
    public void ProgressShow(){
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


    //关闭加载动画
    public void ProgressDismiss(){
        backImg.setVisibility(View.INVISIBLE);
        loadingImg.setVisibility(View.INVISIBLE);
        prinotoImg.setVisibility(View.INVISIBLE);
        loadingImg.clearAnimation();
    }


    /**自定义的对话框系统*/
    private void CancelDiallocation(String message){
        LinearLayout layout = new LinearLayout(this);
        TextView tv = new TextView(this);
        tv.setText("\n"+message);
        tv.setTextSize(17);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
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
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        aa.create();
        aa.show();
    }

}
