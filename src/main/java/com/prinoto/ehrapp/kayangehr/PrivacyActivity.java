/*
 * Shows the privacy text from its layout, in portrait and without a title bar; the layout's back
 * button calls backToMain, which only finishes.
 */
package com.prinoto.ehrapp.kayangehr;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 隐私策略
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_privacy);
    }

    public void backToMain(View v) {
        finish();
    }
}
