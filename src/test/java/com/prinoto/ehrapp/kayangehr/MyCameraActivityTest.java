/*
 * Tests MyCameraActivity's preview, lens switch and photo capture, using a shadow camera that
 * returns a real JPEG. The photo is read back from the Base64 string the activity stores in
 * preferences. It is then checked for its size, the blue watermark corner, and whether the red
 * lower half was turned. Each test registers its cameras with cameras() before open(), and take()
 * drains the main looper so the posted picture reaches the activity.
 */
package com.prinoto.ehrapp.kayangehr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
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
import java.util.Arrays;

@Config(shadows = MyCameraActivityTest.JpegCamera.class)
public class MyCameraActivityTest extends AppTestBase {

    /**
     * A camera whose picture is a real 640x480 JPEG, red in its lower half (ShadowCamera hands over empty data).
     * As a real camera, it hands the picture over later, and fails a second takePicture before that.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera object behind this shadow, handed back to the picture callback.
         */
        @RealObject Camera real;
        /**
         * True from takePicture until the picture is delivered.
         */
        boolean taking;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A second call while a picture is pending throws, so an activity that calls
            // takePicture twice fails the test.
            if (taking) throw new RuntimeException("takePicture failed");
            taking = true;
            Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            // 240 rows of 640 pixels written from row 240 downward fill exactly the lower half of
            // the 640x480 bitmap.
            int[] red = new int[640 * 240];
            Arrays.fill(red, Color.RED);
            picture.setPixels(red, 0, 640, 0, 240, 640, 240);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Posting delays delivery until the main looper runs. The flag is cleared first, so
            // the callback itself may take another picture.
            new Handler(Looper.getMainLooper()).post(() -> {
                taking = false;
                jpeg.onPictureTaken(out.toByteArray(), real);
            });
        }
    }

    /**
     * Registers one camera per argument, using its position as the camera id.
     */
    static void cameras(int... facing) {
        for (int i = 0; i < facing.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing[i];
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    /** Opens the screen and its preview surface; the back lens opens. */
    static MyCameraActivity open() {
        MyCameraActivity a = Robolectric.buildActivity(MyCameraActivity.class, bundleIntent(MyCameraActivity.class,
                "timestring", "9:05 2024.1.2 Tue", "addressstring", "上海总部", "usernamestring", "u19")).setup().get();
        SurfaceView view = a.findViewById(R.id.surfaceView);
        // No real surface is created under Robolectric, so the activity's surface callbacks are
        // run here by hand.
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(view.getHolder());
        return a;
    }

    /** Takes the picture with a double tap and returns the stored photo. */
    static Bitmap take(MyCameraActivity a) {
        // The second tap comes before the picture is delivered. JpegCamera would throw if it
        // reached takePicture again.
        BaiDuMapActivityTest.click(a, R.id.btn_take_photo);
        BaiDuMapActivityTest.click(a, R.id.btn_take_photo);
        // Runs the posted delivery, after which the photo is in preferences.
        shadowOf(Looper.getMainLooper()).idle();
        // Flag 0 is Base64.DEFAULT.
        byte[] jpeg = Base64.decode(pref("imagebasestr", "imagebase"), 0);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    static boolean redBottom(Bitmap photo) {
        // Samples a pixel three in from the bottom-right corner. Red above 200 means that corner
        // still holds the red half.
        return Color.red(photo.getPixel(photo.getWidth() - 3, photo.getHeight() - 3)) > 200;
    }

    @Test
    public void previewSwitchAndTakeWatermarkedPhoto() throws Exception {
        cameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MyCameraActivity a = open();
        assertEquals("上海总部", BaiDuMapActivityTest.text(a, R.id.addresstext));
        // The back lens sits at index 0, so camera 0 opens.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(a.camera).isPreviewing());
        assertEquals(90, shadowOf(a.camera).getDisplayOrientation());
        BaiDuMapActivityTest.click(a, R.id.btn_change);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(a.camera).isPreviewing());
        Bitmap photo = take(a);
        // The photo is half the display width and keeps the 4:3 shape of the 640x480 picture.
        assertEquals(a.getWindowManager().getDefaultDisplay().getWidth() / 2, photo.getWidth());
        assertEquals(photo.getWidth() * 3 / 4, photo.getHeight());
        assertTrue(Color.blue(photo.getPixel(5, 5)) > 200);// the watermark, top left
        assertFalse(redBottom(photo));// the front lens's picture is turned
        // The activity reports result code 999 once the photo is stored.
        assertEquals(999, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    // the back lens's picture stays as taken, also where the front lens has index 0; a tap after the picture is ignored
    @Test
    public void backPhotoNotTurned() {
        // The front lens is at index 0, so the back lens must be found by its facing rather than
        // its index.
        cameras(Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK);
        MyCameraActivity a = open();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(redBottom(take(a)));
        // The screen is already finishing after the photo.
        BaiDuMapActivityTest.click(a, R.id.btn_take_photo);
        assertTrue(a.isFinishing());
    }
}
