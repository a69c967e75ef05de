/*
 * Picks the first screen at start-up from two saved preferences, then finishes so it is not left
 * in the back stack. If the saved login type is "Gesture" and a portal address is saved, it goes
 * to gesture checking. If the type is "TouchID" and an address is saved, it goes straight to the
 * web view. Anything else, including an empty address, goes to login.
 */
package com.prinoto.ehrapp.kayangehr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页: routes by the saved login type and portal address, then finishes.
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both reads default to "", so a first run with nothing saved always takes the login
        // branch.
        String loginStr = getSharedPreferences("logintypestr", MODE_PRIVATE).getString("logintype", "");
        String webUrlStr = getSharedPreferences("weburlstr", MODE_PRIVATE).getString("webstring", "");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("urlstring", webUrlStr);
        if (!webUrlStr.isEmpty() && loginStr.equals("Gesture")) {
            //手势验证
            bundle.putString("type", "check");
            intent.setClass(this, MyGestureActivity.class);
        } else if (!webUrlStr.isEmpty() && loginStr.equals("TouchID")) {
            //指纹验证
            bundle.putString("logintype", "logintype");
            bundle.putString("urlAdress", "");
            intent.setClass(this, WebViewActivity.class);
        } else {
            intent.setClass(this, LoginActivity.class);
        }
        intent.putExtra("bundle", bundle);
        startActivity(intent);
        finish();
    }
}
