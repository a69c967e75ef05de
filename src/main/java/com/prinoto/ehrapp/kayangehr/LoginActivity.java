/*
 * Runs the login screen: the user signs in with account and password or by scanning a QR code, and
 * the activity then asks a server for up to four encrypted app-server addresses and opens
 * WebViewActivity on the first one that answers. Password login goes through getloginByGet and QR
 * login through loginByGetWay, both on worker threads. Each stores the server's answer through
 * UserDefult, decrypts the addresses into URLArray and hands off on the UI thread to
 * goToTheBPMVIewFromURL. That method probes the addresses in order through CheckTheURLToWebView
 * and checkTheNextURL, tracking its position in checkInx. URLindex allows a single retry against
 * SecondtURL. ProgressShow and ProgressDismiss bracket every request and depend on loadingChange
 * having cached the image views in onCreate.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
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
import android.widget.TextView;
import android.widget.Toast;

import com.prinoto.ehrapp.kayangehr.tools.AESJava;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;
import com.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends Activity {

    /**
     * Key and IVParameter are passed together to AESJava both to encrypt the outgoing password and
     * to decrypt the returned server addresses, so the same pair serves both directions.
     */
    private String Key = "YOUR_16_BYTE_KEY";
    private String IVParameter = "0392039203920300";
    private EditText userName,passWord;
    private String aliasStr="exampleco";
    private  LinearLayout privacyView;
    /**
     * FirstURL is always tried first; SecondtURL is used only after FirstURL answers with a
     * non-200 status. "GetServer" is appended directly, so both must end with a slash.
     */
    private String FirstURL = "http://www.hrcloud.example/APPMan/Customer/";
    private String SecondtURL = "http://www.hrapp.example/HRAppServer/Customer/";
    /**
     * Loaded from R.string.netmiss in onCreate; every network-failure path shows this text, so it
     * must be set before any request runs.
     */
    private String MessStr;
    /**
     * Holds the decrypted addresses in AppServer1..AppServer4 order, skipping null or empty ones.
     * It is filled on a worker thread and read on the UI thread after the hand-off.
     */
    private List<String> URLArray;
    private ImageView backImg,loadingImg,prinotoImg;
    /**
     * 0 means the SecondtURL fallback has not yet been used for the current attempt; login and
     * OtherWay reset it, and the non-200 branch of getloginByGet sets it to 1.
     */
    private int URLindex = 0;
    /**
     * 0 when the device locale language is "zh", otherwise 1; set once in onCreate.
     */
    private int language = 0;
    /**
     * 二维码请求结果码
     */
    public static final int REQUEST_CODE = 111;

    /**
     * 拍照权限标识码
     */
    private static final int CAMERA = 2;

    /**
     * Index of the next URLArray entry to probe. It starts at 1 because goToTheBPMVIewFromURL
     * probes entry 0 itself before checkTheNextURL takes over.
     */
    private int checkInx = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);

        URLArray = new ArrayList<String>();
        userName = findViewById(R.id.text1);
        passWord = findViewById(R.id.text2);
        privacyView = findViewById(R.id.privacyView);



        // The privacy overlay shows whenever the "privacy" key in "privacystr" is missing or
        // empty, because the default passed here is "".
        SharedPreferences preferences = getSharedPreferences("privacystr", Context.MODE_PRIVATE);
        String privacyString = preferences.getString("privacy","");
        if (TextUtils.isEmpty(privacyString)||privacyString==null){
            privacyView.setVisibility(View.VISIBLE);
        }

        // Having no network only shows the dialog; the screen stays usable and any later request
        // fails into showTheNetMiss.
        boolean ISnet = isNetworkConnected(this);
        if (!ISnet){
            String noInternet = getResources().getString(R.string.noInternet);
            CancelDiallocation(noInternet);
        }
        // Saved name and password come from two separate preference files. The fields are
        // prefilled only when both are non-empty.
        SharedPreferences share = getSharedPreferences("userstr", Context.MODE_PRIVATE);
        final String nameStr = share.getString("nameStr","");

        SharedPreferences share1 = getSharedPreferences("wordstr", Context.MODE_PRIVATE);
        final String  passStr = share1.getString("passStr","");
        if (!nameStr.equals("")&&!passStr.equals("")){

            // onCreate already runs on the UI thread, so this runnable executes at once rather
            // than being queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                        userName.setText(nameStr);
                        passWord.setText(passStr);

                }
            });
        }
        MessStr = getResources().getString(R.string.netmiss);
        if ((getResources().getConfiguration().locale.getLanguage()).equals("zh")){

            language = 0;
        }else{

            language = 1;
        };

        // Caches the loading views; ProgressShow and ProgressDismiss dereference them, so this
        // call must come before any login can start.
        loadingChange();//切换用户加载动画
    }


    /**
     *
     * 获取版本的方法
     * @param context
     * @return
     */
    private static PackageInfo getPackageInfo(Context context) {
        // Returns null if the package lookup throws, so callers must handle a null PackageInfo.
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * 隐私策略
     * @param v
     */
    public void privacy(View v){

        Intent intent = new Intent(this,PrivacyActivity.class);
        startActivity(intent);
    }

        /**
         * 隐私策略再次确定
         * */
    public void AgainThePrivacy(View v){

        // Both buttons hide the overlay, but only againbtn records agreement through UserDefult;
        // unagainbtn just hides it.
        switch (v.getId()){

            case R.id.againbtn:

                UserDefult.saveAgreePrivacy(this,"isAgree");
                privacyView.setVisibility(View.INVISIBLE);
                break;
            case R.id.unagainbtn:
                privacyView.setVisibility(View.INVISIBLE);
                break;
        }
    }
    //判断网络连接
    public boolean isNetworkConnected(Context context) {
        // A null context or no active network yields false; otherwise the active network's
        // isAvailable flag decides.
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
     * 弹出提示框
     * */

    private void CancelDiallocation(String message) {

        // Builds a one-button dialog with a centred R.string.title heading; the leading newline
        // and two spaces pad the message, and the button does nothing beyond the default dismiss.
        LinearLayout layout = new LinearLayout(this);//弹出框体的根界面

        TextView tv = new TextView(this);//先给根界面加入一个TextView的层用于显示文本
        tv.setText("\n"+"  "+message);//给TextView中添加文本数据
        tv.setTextSize(15);//文本的字体

        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.addView(tv, pm);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(getResources().getString(R.string.title));//给TextView中添加文本数据
        title.setTextSize(20);//文本的字体
        title.setGravity(Gravity.CENTER);
        AlertDialog.Builder aa = new AlertDialog.Builder(this);
        aa.setCustomTitle(title);
        aa.setView(layout);
        aa.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        aa.create();
        aa.show();
    }

    /**
     * 切换用户的滚动动画
     * */
    public void loadingChange(){

         // Only looks up and stores the three overlay images; visibility and animation are handled
         // by ProgressShow and ProgressDismiss.
         backImg = findViewById(R.id.backImg);
         loadingImg = findViewById(R.id.img_y);
         prinotoImg = findViewById(R.id.img_k);


    }

    //选择登陆的方式
    public void selectWay(View v){
        Button codebtn =findViewById(R.id.codbtn);
        Button userbtn = findViewById(R.id.usebtn);
        LinearLayout CodeView = findViewById(R.id.layoutCode);
        LinearLayout UserView = findViewById(R.id.layoutUser);

        ColorStateList whiteColor = getResources().getColorStateList(R.color.whitecolor);
        ColorStateList grayColor = getResources().getColorStateList(R.color.dackcolor);


        // Switches between the QR and account tabs by swapping text colours and visibility;
        // INVISIBLE keeps the hidden layout's space, so the two panels do not shift.
        switch (v.getId()){
            case R.id.codbtn:
                codebtn.setTextColor(whiteColor);
                userbtn.setTextColor(grayColor);
                CodeView.setVisibility(View.VISIBLE);
                UserView.setVisibility(View.INVISIBLE);
                break;

            case R.id.usebtn:
                codebtn.setTextColor(grayColor);
                userbtn.setTextColor(whiteColor);
                CodeView.setVisibility(View.INVISIBLE);
                UserView.setVisibility(View.VISIBLE);
                break;
        }


    }

    public void OtherWay(View v){
        // Reset so a later password login gets its SecondtURL fallback again.
        URLindex = 0;
        // 低于6.0的运行权限 或者 权限申请成功 打开相机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查是否有权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //无权限，进行权限请求
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA);
            } else {
                Intent intent = new Intent(this, CaptureActivity.class);
                // onActivityResult does not check request codes, so this launch (11002) and the
                // REQUEST_CODE launch from onRequestPermissionsResult get the same handling.
                startActivityForResult(intent, 11002);
            }
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 11002);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK result is read as a scan; the "qr_scan_result" extra is used as a complete
        // URL. Network access must not run on the main thread, so the request moves to a worker
        // thread while the overlay spins. Cancel or failure shows R.string.fail.
        if (resultCode == RESULT_OK) {
            final String scanResult = data.getExtras().getString("qr_scan_result");
            ProgressShow();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    loginByGetWay(scanResult);

                }
            }).start();

        }else {

            String failStr = getResources().getString(R.string.fail);
            Toast.makeText(this,failStr,Toast.LENGTH_LONG).show();
        }

    }

    /**
     * 点击登陆
     * **/
    public void login(View v) {

        switch (v.getId()) {

            //登陆
            case R.id.button1:
                // The field text is copied into finals on the UI thread because the worker thread
                // below must not touch the views.
                final String name = userName.getText().toString();
                final String word = passWord.getText().toString();

                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(word)) {

                     Toast.makeText(this,getResources().getString(R.string.empty),Toast.LENGTH_SHORT).show();

                } else {


                    // Each new attempt starts at URLindex 0, so a first non-200 reply can still
                    // fall back to SecondtURL.
                    URLindex = 0;
                    ProgressShow();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getloginByGet(FirstURL,name,word);

                        }
                    }).start();


                }
                break;

        }

    }

    /**
     * GETs the scanned URL as is and expects the same JSON shape as the GetServer reply. Unlike
     * getloginByGet it has no second-server fallback and saves no name or password.
     */
    public void loginByGetWay(final String  urlString) {

        HttpURLConnection urlConn = null;

        URL url = null;

        try {


            url = new URL(urlString );


            urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setRequestMethod("GET");
            urlConn.setConnectTimeout(30 * 1000);//设置30秒连接超时
            urlConn.connect();

            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream inStream = urlConn.getInputStream();

                // The body is read fully, decoded as UTF-8 and flattened by
                // UserDefult.getMapForJson into a string map keyed by the JSON field names.
                byte[] infodata = UserDefult.readStream(inStream);

                String dataStr = new String(infodata,"UTF-8");

                Map<String,String> map = UserDefult.getMapForJson(dataStr);

                // Message is captured before the branch because it becomes the dialog title when
                // Code is not "1".
                final String mesgStr = map.get("Message");
                List<String> dataArr = new ArrayList<String>();

                String AppServer1 = map.get("AppServer1");
                String AppServer2 = map.get("AppServer2");
                String AppServer3 = map.get("AppServer3");
                String AppServer4 = map.get("AppServer4");


                // The list always has four slots, some possibly null; the loop below skips null
                // and empty values.
                dataArr.add(AppServer1);
                dataArr.add(AppServer2);
                dataArr.add(AppServer3);
                dataArr.add(AppServer4);

                String endTime = map.get("EndDate");

                // EndDate is stored whatever Code says.
                UserDefult.saveEndTime(this,endTime);



                String codeStr = map.get("Code");


                // A missing Code makes equals throw, and the catch below turns that into the
                // network-error toast.
                if (codeStr.equals("1")) {

                    String coustemid = map.get("ID");

                    String pushStatus = map.get("PushMessage");

                    String UploadImage = map.get("UploadImage");

                    UserDefult.saveCoustemID(this,coustemid);
                    UserDefult.savePushStatus(this,pushStatus);
                    UserDefult.saveUploadImage(this,UploadImage);


                    UserDefult.saveSucceed(this,"");
                    URLArray.clear();

                    // Only the value "0000" from makeSureEndTime lets the login continue; any
                    // other value dismisses the overlay and shows R.string.lisence.
                    String dateStr = UserDefult.makeSureEndTime(endTime);

                    if ( dateStr.equals("0000")){

                        for (int i = 0; i < dataArr.size(); i++) {
                            String urltring = dataArr.get(i);
                            if (urltring != null && urltring.length() != 0) {
                                String DeString = AESJava.Decrypt(urltring, Key, IVParameter);

                                // Spaces are stripped from the decrypted text before it is stored
                                // as an address.
                                String urlStr = DeString.replace(" ", "");
                                URLArray.add(urlStr);
                            }
                        }

                        // goToTheBPMVIewFromURL updates views and starts activities, so it is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                goToTheBPMVIewFromURL();

                            }
                        });

                    }else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDismiss();
                                String permiss = getResources().getString(R.string.lisence);


                                Toast.makeText(LoginActivity.this,permiss,Toast.LENGTH_SHORT).show();

                            }
                        });

                    }



                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ProgressDismiss();
                            String msgdetail = getResources().getString(R.string.msgdetail);


                            showTheWrongAlert(mesgStr,msgdetail);

                        }
                    });

                }

            }else {

                // A non-200 status ends this path with the generic network message; no other
                // server is tried.
                showTheNetMiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
            showTheNetMiss();
        } finally {
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

    }

    public void getloginByGet(final String urlString, final String username, final String password) {

        // Only the encrypted password goes over the wire, under the form field "pwd".
        String AESPassEN = AESJava.Encrypt(password, Key, IVParameter);
        HttpURLConnection urlConn = null;
        try {

            String urlStr = urlString + "GetServer";

            Map<String, String> params = new HashMap<String, String>();
            params.put("account", username);
            params.put("pwd", AESPassEN);

            URL url = new URL(urlStr);
            urlConn = (HttpURLConnection) url.openConnection();

            // Builds the form body as key=URL-encoded value pairs joined by "&", then drops the
            // trailing "&". For example, account "a b" and pwd "X+" give "account=a+b&pwd=X%2B",
            // with the pair order following HashMap iteration. Keys are not encoded.
            StringBuilder data = new StringBuilder();
            if (params!= null && !params.isEmpty()){
                for (Map.Entry<String,String>entry:params.entrySet()){
                    data.append(entry.getKey()).append("=");
                    data.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
                    data.append("&");
                }
                data.deleteCharAt(data.length()-1);
            }

            // After URL encoding the body is pure ASCII, so the default charset gives the same
            // bytes and Content-Length matches what is written.
            byte[] entity = data.toString().getBytes();//生成实体数据
            urlConn.setConnectTimeout(30000);
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            urlConn.setRequestProperty("Content-Length", String.valueOf(entity.length));
            urlConn.setRequestProperty("Charset", "UTF-8");
            // Writing the body sends the request; getResponseCode then blocks until the reply
            // status arrives.
            OutputStream outStream = urlConn.getOutputStream();
            outStream.write(entity);//是个实体的字节流
            outStream.flush();


            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream inStream = urlConn.getInputStream();

                byte[] infodata = UserDefult.readStream(inStream);

                String dataStr = new String(infodata,"UTF-8");

                Map<String,String> map = UserDefult.getMapForJson(dataStr);

                final String mesgStr = map.get("Message");
                List<String> dataArr = new ArrayList<String>();

                String AppServer1 = map.get("AppServer1");
                String AppServer2 = map.get("AppServer2");
                String AppServer3 = map.get("AppServer3");
                String AppServer4 = map.get("AppServer4");


                dataArr.add(AppServer1);
                dataArr.add(AppServer2);
                dataArr.add(AppServer3);
                dataArr.add(AppServer4);

                final String endTime = map.get("EndDate");
                UserDefult.saveEndTime(this,endTime);



                String codeStr = map.get("Code");


                if (codeStr.equals("1")) {

                    String coustemid = map.get("ID");

                    String pushStatus = map.get("PushMessage");


                    String UploadImage = map.get("UploadImage");

                    UserDefult.saveCoustemID(this,coustemid);
                    UserDefult.savePushStatus(this,pushStatus);
                    UserDefult.saveUploadImage(this,UploadImage);

                    UserDefult.saveSucceed(this,"");

                    // Name and password are saved only after Code is "1" and the end-date check
                    // passes, so onCreate prefills only credentials that got this far. The typed
                    // password is stored, not the encrypted form.
                    if (UserDefult.makeSureEndTime(endTime).equals("0000")){
                        UserDefult.saveNameStr(this,username);
                        UserDefult.savePassStr(this,password);
                        URLArray.clear();

                        for (int i = 0; i < dataArr.size(); i++) {
                            String urltring = dataArr.get(i);
                            if (urltring != null && urltring.length() != 0) {
                                String DeString = AESJava.Decrypt(urltring, Key, IVParameter);

                                String urllowstr =DeString.replace(" ","");
                                URLArray.add(urllowstr);


                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                goToTheBPMVIewFromURL();

                            }
                        });
                    }else {


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ProgressDismiss();
                                String permiss = getResources().getString(R.string.lisence);


                                Toast.makeText(LoginActivity.this,permiss,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }


                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ProgressDismiss();

                            String msgdetail = getResources().getString(R.string.msgdetail);

                            showTheWrongAlert(mesgStr,msgdetail);


                        }
                    });
                }

            }else {

                // On the first non-200 status (URLindex 0) this starts a retry against SecondtURL
                // with the same credentials while the overlay stays up; a second non-200 dismisses
                // the overlay and shows MessStr. Setting URLindex after start() is still in time,
                // because the retry's own non-200 handling is posted to this UI thread and cannot
                // run before this runnable ends. Example: FirstURL returns 500, SecondtURL is
                // tried, then SecondtURL returns 500 and the toast appears. Exceptions skip the
                // retry and go to showTheNetMiss.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (URLindex == 0){

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                getloginByGet(SecondtURL,username,password);

                            }
                        }).start();

                        URLindex = 1;

                        }else {

                            ProgressDismiss();
                            Toast.makeText(LoginActivity.this, MessStr, Toast.LENGTH_SHORT).show();

                        }

                    }
                });
            }


                } catch(Exception e){

                    e.printStackTrace();
                    showTheNetMiss();
                } finally{
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }

    }


    private void goToTheBPMVIewFromURL(){

        // Runs on the UI thread. Up to four addresses are persisted by position, so entry 0 goes
        // to slot one and so on; unused slots are left untouched.
        if (URLArray.size() > 0){
            if (URLArray.size()>=1){

                UserDefult.saveURLIndexOne(this,URLArray.get(0));
            }

            if (URLArray.size()>=2){

                UserDefult.saveURLIndexTwo(this,URLArray.get(1));
            }

            if (URLArray.size()>=3){

                UserDefult.saveURLIndexThree(this,URLArray.get(2));
            }

            if (URLArray.size()>=4){

                UserDefult.saveURLIndexFour(this,URLArray.get(3));
            }

            final String urlString = URLArray.get(0);

            // When the first address contains this host marker it opens at once without probing.
            // Otherwise probing starts on a worker thread with entry 0, and checkInx is set to 1
            // so checkTheNextURL continues with the second entry.
            if (urlString.toLowerCase().contains("hrs.client.example")){

                ProgressDismiss();
                Intent intent = new Intent();
                intent.setClass(this,WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("urlstring",URLArray.get(0));
                bundle.putString("logintype","");
                bundle.putString("urlAdress","");
                // WebViewActivity receives the address inside a Bundle stored under the extra
                // "bundle", with empty "logintype" and "urlAdress" values.
                intent.putExtra("bundle",bundle);
                startActivity(intent);

            }else {

                checkInx = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        CheckTheURLToWebView(urlString);
                    }
                }).start();

            }
        }else {

            // Reached when all four AppServer values were missing or empty, so nothing was
            // decrypted.
            ProgressDismiss();
            Toast.makeText(LoginActivity.this, MessStr, Toast.LENGTH_SHORT).show();

        }


    }

    public void CheckTheURLToWebView(final String urlString){
        // The candidate is saved as the web URL before probing, so after a full failure the last
        // address tried remains stored.
        UserDefult.saveWebURL(this,urlString);
        HttpURLConnection urlConn = null;
        try{

            // The probe goes to the address derived by UserDefult.selectLoginString, but a
            // successful probe opens the unmodified urlString.
            String urlStr = UserDefult.selectLoginString(urlString);

            URL url = new URL(urlStr);


            urlConn = (HttpURLConnection) url.openConnection();

            urlConn.setRequestMethod("GET");
            // The five-second read and connect timeouts cap how long one dead server can stall the
            // walk through the list.
            urlConn.setReadTimeout(5000);
            urlConn.setConnectTimeout(5000);
            urlConn.connect();

            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream inStream = urlConn.getInputStream();

                byte[] infodata = UserDefult.readStream(inStream);

                String dataStr = new String(infodata,"UTF-8");

                Map<String,String> codeMap = UserDefult.getMapForJson(dataStr);
                String codeStr = codeMap.get("Code");
                // Only Code "1" opens the web view. Any other code, a non-200 status, or an
                // exception (including a missing Code) moves on through checkTheNextURL.
                if (codeStr.equals("1")){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ProgressDismiss();

                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this,WebViewActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("urlstring",urlString);
                            bundle.putString("logintype","");
                            bundle.putString("urlAdress","");
                            intent.putExtra("bundle",bundle);
                            startActivity(intent);
                        }
                    });

                }else {

                    checkTheNextURL();

                }

            }else {

                checkTheNextURL();

            }


        } catch (Exception e) {
            e.printStackTrace();
            checkTheNextURL();
        } finally{
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }

    }


    /**
     * Blocking download, so it must run off the main thread. The image is re-encoded as PNG, where
     * the quality argument has no effect because PNG is lossless, and returned as Base64 with
     * DEFAULT line breaks. It returns null when the fetch or decode yields no bitmap.
     */
    public static String getHttpBitmap(String url) {
        URL myFileURL;
        Bitmap bitmap = null;
        try {
            myFileURL = new URL(url);
            // 获得连接

            HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
            conn.setConnectTimeout(6000);//设置超时
            conn.setDoInput(true);
            conn.setUseCaches(false);//不缓存
            InputStream is = conn.getInputStream();//获得图片的数据流

            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] appicon = baos.toByteArray();//转为byte数组

        return Base64.encodeToString(appicon, Base64.DEFAULT);
    }


    //然后将其string转化成bitmap：
    public static Bitmap convertStringToIcon(String st)
    {
        // Reverses getHttpBitmap. Malformed Base64 makes decode throw and this return null;
        // undecodable image bytes make decodeByteArray return null.
        Bitmap bitmap = null;
        try
        {
            byte []  bitmapArray = Base64.decode(st, Base64.DEFAULT);
            bitmap =
                    BitmapFactory.decodeByteArray(bitmapArray, 0,
                            bitmapArray.length);
            return bitmap;

        }
        catch (Exception e)
        {
            return null;
        }
    }

    //请求失败：关闭加载动画，提示网络错误
    private void showTheNetMiss(){
        // Callable from worker threads because both the overlay change and the toast are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDismiss();
                Toast.makeText(LoginActivity.this, MessStr, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //检查下一个服务器地址，都不可用时提示
    private void checkTheNextURL(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bound check runs on the UI thread, and the worker reads then advances
                // checkInx. With three addresses: entry 0 fails, 1 < 3 so entry 1 is probed and
                // checkInx becomes 2; that fails, so entry 2 is probed and checkInx becomes 3;
                // that fails, 3 < 3 is false, and R.string.appnointer is shown.
                if (checkInx < URLArray.size()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckTheURLToWebView(URLArray.get(checkInx++));
                        }
                    }).start();
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.appnointer), Toast.LENGTH_SHORT).show();
                    ProgressDismiss();
                }
            }
        });
    }

    /**
     * 显示加载动画
     */

    public void ProgressShow(){

        // Touches views, so it must run on the UI thread; login and onActivityResult call it there
        // before starting their worker threads.
        backImg.setVisibility(View.VISIBLE);
        loadingImg.setVisibility(View.VISIBLE);
        prinotoImg.setVisibility(View.VISIBLE);


         // The linear interpolator makes the R.anim.tip animation run at a constant rate instead
         // of the default easing.
         Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);

         LinearInterpolator lin = new LinearInterpolator();
         operatingAnim.setInterpolator(lin);
         if (operatingAnim != null) {
             loadingImg.startAnimation(operatingAnim);
         }
    }

    public void ProgressDismiss(){

        // Hides the overlay and stops the animation started in ProgressShow; calling it while
        // nothing is shown does no harm.
        backImg.setVisibility(View.INVISIBLE);
        loadingImg.setVisibility(View.INVISIBLE);
        prinotoImg.setVisibility(View.INVISIBLE);

         loadingImg.clearAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the CAMERA request is handled here. An empty grantResults array, as when the
        // request is interrupted, counts as a denial and shows R.string.permission.
        if (requestCode == CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
            } else {

                String permiss = getResources().getString(R.string.permission);
                Toast.makeText(LoginActivity.this,permiss,Toast.LENGTH_SHORT).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
   * 弹出消息窗
   */
    private void showTheWrongAlert(String titleStr,String message) {
        // Same layout as CancelDiallocation, but the title is the server's Message and the button
        // uses R.string.nowknow; a null title shows as empty text.
        LinearLayout layout = new LinearLayout(this);//弹出框体的根界面

        TextView tv = new TextView(this);//先给根界面加入一个TextView的层用于显示文本
        tv.setText("\n"+"  "+message);//给TextView中添加文本数据
        tv.setTextSize(15);//文本的字体

        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layout.addView(tv, pm);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(titleStr);//给TextView中添加文本数据
        title.setTextSize(20);//文本的字体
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
