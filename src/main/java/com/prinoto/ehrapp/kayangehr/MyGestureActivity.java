/*
 * Gesture lock screen that either sets up a pattern or checks one, chosen in onCreate from the
 * intent bundle. When "type" is "setting", the password field is forced empty and setup runs even
 * if a pattern is stored; otherwise the stored "password" preference is loaded, and an empty value
 * also leads to setup. Each finished gesture is turned into a string of the node numbers it
 * crossed and compared against SharedPreferences values: "tmp_password" holds the first draw
 * during setup and "error_count" tracks the remaining tries during checking. Every exit to
 * WebViewActivity goes through goToWebViewActivity, which also finishes this activity.
 */
package com.prinoto.ehrapp.kayangehr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinoto.ehrapp.kayangehr.gusture.LinkageGroup;
import com.prinoto.ehrapp.kayangehr.gusture.Lock9View;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;

public class MyGestureActivity extends Activity {

    private ImageView userIconIv;               //用户头像
    private LinkageGroup linkageParentView;
    private TextView hintDescTv;
    private Lock9View lock9View;
    /**
     * The pattern to check against; an empty value sends loadingChange into setup mode.
     */
    private String password;
    private Button loginbtn;
    /**
     * Private preferences file that keeps password, tmp_password and error_count across launches.
     */
    private SharedPreferences spref;
    /**
     * Page address from the intent, forwarded unchanged to WebViewActivity on every exit.
     */
    private String URLStr;
    private static final String Key = "PLACEHOLDER_AES_KEY";
    private static final String IVParameter = "0392039203920300";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_my_gesture);

        userIconIv = findViewById(R.id.user_icon_iv);
        linkageParentView = findViewById(R.id.linkage_parent_view);
        hintDescTv = findViewById(R.id.hint_desc_tv);
        lock9View = findViewById(R.id.lock_9_view);
        loginbtn = findViewById(R.id.loginBtn);
        spref = getSharedPreferences("spref",MODE_PRIVATE);
        Bundle bundle = this.getIntent().getBundleExtra("bundle");
        URLStr = bundle.getString("urlstring");
        // The bundle must carry "type"; any value other than "setting" means checking the stored
        // pattern.
        if (bundle.getString("type").equals("setting"))
        {
            password = "";
            // Hides the login button during forced setup; it stays visible when checking.
            loginbtn.setVisibility(View.INVISIBLE);
        }
        else
        {
            password = spref.getString("password", "");//读取  如果password 为“” 则设置密码 否则 则验证密码
            loginbtn.setVisibility(View.VISIBLE);
        }

        loadingChange();
    }

    /**
     * Leaves for the web view with an empty login type and keeps the stored pattern.
     */
    public void OtherWay(View view) {
        goToWebViewActivity("");
    }

    /**
     * Installs exactly one of the two gesture callbacks on lock9View, depending on whether a
     * pattern is present.
     */
    public void loadingChange() {
        //判断 密码是否为空
        if (!password.isEmpty())
        {
            //验证密码
            lock9View.setSettingMode(false);
            // The pattern mirror is hidden while checking, so the empty onNodeConnected below has
            // nothing to update.
            linkageParentView.setVisibility(View.GONE);
            userIconIv.setVisibility(View.VISIBLE);
            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.entergesture));
            lock9View.setGestureCallback(new Lock9View.GestureCallback() {

                @Override
                public void onNodeConnected(@NonNull int[] ints) {

                }

                @Override
                public boolean onGestureFinished(@NonNull int[] ints) {
                    // The count defaults to 5 and persists across launches: four misses write 4, 3, 2, 1,
                    // and a fifth miss resets.
                    int errowCount = spref.getInt("error_count",5);
                    StringBuilder resultPwdSb = new StringBuilder();

                    // Example: nodes 1, 2, 5 and 8 give "1258", which must equal the stored string
                    // exactly.
                    for (int item : ints) {
                        //将手势经过的点拼接为密码
                        resultPwdSb.append(item);
                    }

                    String inputPwd = resultPwdSb.toString();
                    // Both conditions are needed: with one try left, a correct pattern still
                    // succeeds through the else branch below.
                    if (errowCount - 1 <= 0 && !password.equals(inputPwd))
                    {
                        //清空密码 并重新设置
                        Toast.makeText(getApplicationContext(),MyGestureActivity.this.getResources().getString(R.string.wronggesture),Toast.LENGTH_SHORT).show();
                        // A wrong pattern on the last try wipes the stored and pending patterns,
                        // sets the counter back to 5, then leaves for the web view with URLStr as
                        // the login type.
                        spref.edit().putString("password", "").commit();
                        spref.edit().putString("tmp_password", "").commit();
                        spref.edit().putInt("error_count", 5).commit();
                        goToWebViewActivity(URLStr);
                    }
                    else
                    {
                        if (!password.equals(inputPwd))
                        {
                            hintDescTv.setTextColor(Color.RED);
                            // Shows the tries left after this miss; for example, a stored 5 shows
                            // 4.
                            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.remaining) + (errowCount - 1));
                            spref.edit().putInt("error_count", errowCount - 1).commit();
                        }
                        else
                        {
                            hintDescTv.setTextColor(Color.GRAY);
                            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.Welcomeback));
                            // Success resets the counter so earlier misses do not carry over to
                            // the next launch.
                            spref.edit().putInt("error_count", 5).commit();
                            goToWebViewActivity("logintype");
                        }
                    }
                    return false;
                }
            });
        }
        else
        {
            //设置密码
            linkageParentView.setVisibility(View.VISIBLE);
            userIconIv.setVisibility(View.GONE);
            lock9View.setGestureCallback(new Lock9View.GestureCallback() {
                @Override
                public void onNodeConnected(@NonNull int[] ints) {
                    // Mirrors the pattern in the small preview while the user draws during setup.
                    if (linkageParentView.getVisibility() == View.VISIBLE)
                    {
                        linkageParentView.autoLinkage(ints, lock9View.lineColor);
                    }
                }

                @Override
                public boolean onGestureFinished(@NonNull int[] ints) {
                    StringBuilder resultPwdSb = new StringBuilder();

                    for (int item : ints) {
                        //将手势经过的点拼接为密码
                        resultPwdSb.append(item);
                    }

                    String inputPwd = resultPwdSb.toString();

                    //判断temp是否为空
                    String temp = spref.getString("tmp_password","");
                    if (temp.isEmpty()) {
                        // Fewer than 4 nodes is rejected without saving, so the user stays on the
                        // first draw.
                        if (ints.length < 4) {
                            hintDescTv.setTextColor(Color.RED);
                            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.pointsredraw));
                            if (linkageParentView.getVisibility() == View.VISIBLE)
                            {
                                linkageParentView.clearLinkage();
                            }
                            return true;
                        } else {
                            if (linkageParentView.getVisibility() == View.VISIBLE)
                            {
                                linkageParentView.clearLinkage();
                            }
                            hintDescTv.setTextColor(Color.GRAY);
                            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.patternagain));
                            // Saves the first draw and waits for the second draw to confirm it.
                            spref.edit().putString("tmp_password", inputPwd).commit();
                        }
                    }
                    else
                    {
                        // 点数少于4
                        if (ints.length < 4) {
                            // A confirming draw that is too short throws away the first draw, so
                            // setup starts over from the beginning.
                            spref.edit().putString("tmp_password", "").commit();
                            hintDescTv.setTextColor(Color.RED);
                            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.pointsredraw));
                            if (linkageParentView.getVisibility() == View.VISIBLE)
                            {
                                linkageParentView.clearLinkage();
                            }
                            return true;
                        }
                        // 保存密码
                        if (temp.equals(inputPwd)) // 密码一致
                        {
                            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.gestureSucc));
                            hintDescTv.setTextColor(Color.GRAY);
                            spref.edit().putString("tmp_password", "").commit();
                            // The pending value is cleared and the confirmed pattern becomes the
                            // stored password; the login type is then recorded as Gesture before
                            // the screen closes.
                            spref.edit().putString("password", inputPwd).commit();
                            if (linkageParentView.getVisibility() == View.VISIBLE)
                            {
                                linkageParentView.clearLinkage();
                            }
                            UserDefult.saveLoginType(MyGestureActivity.this,"Gesture");
                            finish();
                        }
                        else
                        {
                            if (linkageParentView.getVisibility() == View.VISIBLE)
                            {
                                linkageParentView.clearLinkage();
                            }
                            hintDescTv.setText(MyGestureActivity.this.getResources().getString(R.string.inconsistent));
                            hintDescTv.setTextColor(Color.RED);
                            // A mismatch also throws away the first draw, so both draws must be
                            // made again.
                            spref.edit().putString("tmp_password", "").commit();
                            return true;
                        }
                    }

                    return false;

                }
            });
        }
    }

    /**
     * Builds a bundle with URLStr and the given type under "bundle"; finishing afterwards removes
     * this screen from the back stack.
     */
    private void goToWebViewActivity(String type)
    {
        Intent gotoIntent = new Intent();
        Bundle bundle = new Bundle();
        gotoIntent.setClass(MyGestureActivity.this, WebViewActivity.class);
        bundle.putString("urlstring", URLStr);
        bundle.putString("logintype", type);
        gotoIntent.putExtra("bundle", bundle);
        startActivity(gotoIntent); //启动
        finish();
    }

}
