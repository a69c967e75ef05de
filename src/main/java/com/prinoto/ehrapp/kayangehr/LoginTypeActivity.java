/*
 * Lets the user choose how later launches are checked by writing the login type that
 * LaunchActivity reads. Gesture hands off to gesture setting with the portal address. Fingerprint
 * is saved only when the device can use it. Password clears the type. Every choice that succeeds
 * finishes this screen.
 */
package com.prinoto.ehrapp.kayangehr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.prinoto.ehrapp.kayangehr.biometriclib.BiometricPromptManager;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;

/**
 * 安全设置: gesture, fingerprint or password only.
 */
public class LoginTypeActivity extends Activity {

    private String URLStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login_type);
        // The caller must pass a "bundle" extra holding "UrlString"; without that extra,
        // getBundleExtra gives null and this line throws.
        URLStr = getIntent().getBundleExtra("bundle").getString("UrlString");
    }

    public void selectLoginType(View v) {
        switch (v.getId()) {
            case R.id.gesturebtn:
                //设置手势, MyGestureActivity saves "Gesture"
                Intent intent = new Intent(this, MyGestureActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("urlstring", URLStr);
                bundle.putString("type", "setting");
                intent.putExtra("bundle", bundle);
                startActivity(intent);
                finish();
                break;
            case R.id.fingerbtn:
                // With no fingerprint hardware or no enrolled finger, the saved type stays as it
                // was and a toast explains why.
                if (BiometricPromptManager.from(this).isBiometricPromptEnable()) {
                    UserDefult.saveLoginType(this, "TouchID");
                    finish();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.fingerprint), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.passwordbtn:
                // An empty type makes LaunchActivity fall through to the login screen on the next
                // start.
                UserDefult.saveLoginType(this, "");
                finish();
                break;
        }
    }

    public void backToMain(View v) {
        finish();
    }
}
