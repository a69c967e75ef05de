package com.prinoto.ehrapp.kayangehr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Config(shadows = MyCameraActivityTest.JpegCamera.class)
public class MyCameraActivityTest extends AppTestBase {

    /** A camera whose picture is a real 640x480 JPEG (ShadowCamera hands over empty data). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    static Camera.CameraInfo facing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    @Test
    public void previewSwitchAndTakeWatermarkedPhoto() throws Exception {
        ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
        MyCameraActivity a = Robolectric.buildActivity(MyCameraActivity.class, bundleIntent(MyCameraActivity.class,
                "timestring", "9:05 2024.1.2 Tue", "addressstring", "上海总部", "usernamestring", "u19")).setup().get();
        assertEquals("上海总部", BaiDuMapActivityTest.text(a, R.id.addresstext));
        SurfaceView view = a.findViewById(R.id.surfaceView);
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(view.getHolder());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(a.camera).isPreviewing());
        assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
        BaiDuMapActivityTest.click(a, R.id.btn_change);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(a.camera).isPreviewing());
        BaiDuMapActivityTest.click(a, R.id.btn_take_photo);
        byte[] jpeg = Base64.decode(pref("imagebasestr", "imagebase"), 0);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(a.getWindowManager().getDefaultDisplay().getWidth() / 2, photo.getWidth());
        assertEquals(photo.getWidth() * 3 / 4, photo.getHeight());
        assertTrue(Color.blue(photo.getPixel(5, 5)) > 200);// the watermark, top left
        assertEquals(999, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }
}
