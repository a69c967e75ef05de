/*
 * Shows a live camera preview with time, address and user name labels taken from the launching
 * intent, captures one photo and hands it back through shared storage. The surface callback opens
 * the back camera when the surface appears or changes and releases it when the surface goes away.
 * initCameraParamsAndOpen binds whichever camera is open to the surface, applies sizes and
 * rotation and starts the preview. The camera field is shared by every method; onChange and
 * surfaceChanged release it before opening a camera again. A captured JPEG goes through
 * myPictureCallback, which rotates, watermarks, stamps the three labels, shrinks and
 * Base64-encodes it, stores it with UserDefult and then finishes the activity with result code
 * 999.
 */
package com.prinoto.ehrapp.kayangehr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.prinoto.ehrapp.kayangehr.tools.ImageUtil;
import com.prinoto.ehrapp.kayangehr.tools.UserDefult;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyCameraActivity extends Activity {

    /**
     * The single open camera, used by the surface callback, the button handlers and the picture
     * callback; it is null whenever no camera is held, which the touch and click handlers check.
     */
    Camera camera;
    SurfaceView surfaceview;
    SurfaceHolder holder;
    /**
     * Set by the take-photo button and cleared only in surfaceChanged; while it is true, touches
     * on the preview do not start autofocus.
     */
    boolean status = false;
    Button btnCancel,btnTakePhoto,btnChange;
    /**
     * Set true by both surface callbacks and toggled by onChange, so it always names the lens that
     * was opened last.
     */
    boolean bBack = false;
    TextView TimeText,AddressText,UsernameText;
    /**
     * Label texts read from the intent bundle in onCreate and later drawn onto the photo in the
     * picture callback.
     */
    String TimeString = "";
    String AddressString = "";
    String UsernameString = "";
    /**
     * Camera ids filled in by getCameraInfo; both start at 0, so on a device with no front lens
     * switching reopens id 0.
     */
    int iBackCameraIndex = 0;
    int iFrontCameraIndex = 0;
    Bitmap tempBitmap;
    private static final String Key = "PLACEHOLDER_AES_KEY";
    private static final String IVParameter = "0392039203920300";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_my_camera);

        //获得布局文件中的控件
        surfaceview = findViewById(R.id.surfaceView);
        btnCancel = findViewById(R.id.btn_cancel);
        btnTakePhoto = findViewById(R.id.btn_take_photo);
        btnChange = findViewById(R.id.btn_change);
        TimeText = findViewById(R.id.timetext);
        AddressText = findViewById(R.id.addresstext);
        UsernameText = findViewById(R.id.usernametext);
        // The launching intent must carry a Bundle under "bundle" holding the three label strings;
        // getBundleExtra returns null without it and the next line would throw.
        Bundle bundle = this.getIntent().getBundleExtra("bundle");
        TimeString = bundle.getString("timestring");
        AddressString = bundle.getString("addressstring");
        UsernameString = bundle.getString("usernamestring");
        TimeText.setText(TimeString);
        AddressText.setText(AddressString);
        UsernameText.setText(UsernameString);
        initCamera();
    }
    /**
     * 初始化camera相关参数
     *@return void
     */
    private void initCamera() {
        surfaceview.setOnTouchListener(new View.OnTouchListener(){

            public boolean onTouch(View v, MotionEvent event) {
                if (!status && camera != null) {
                    camera.autoFocus(autoFocusCallback);
                }
                // Returning false leaves the touch unconsumed; autofocus runs only when a camera
                // is open and no picture is pending.
                return false;
            }
        });
        MySurfaceCallback mySurfaceCallback = new MySurfaceCallback();
        holder = surfaceview.getHolder();
        holder.setKeepScreenOn(true);
        // Nothing is opened here; the camera is opened in surfaceCreated, so the preview waits
        // until the surface exists.
        holder.addCallback(mySurfaceCallback);
        holder.lockCanvas();
    }
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        // The focus result is ignored; a touch only starts a focus pass.
        public void onAutoFocus(boolean success, Camera camera) {

        }
    };

    protected void getCameraInfo() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // 得到摄像头的个数
        int iCameraCnt = Camera.getNumberOfCameras();
        // If several lenses face the same way, the highest id wins because later iterations
        // overwrite the index.
        for(int i = 0; i < iCameraCnt; i++) {
            // 得到每一个摄像头的信息
            Camera.getCameraInfo(i, cameraInfo);

            if(cameraInfo.facing == cameraInfo.CAMERA_FACING_FRONT) {
                iFrontCameraIndex = i; //前置摄像头
            } else if (cameraInfo.facing == cameraInfo.CAMERA_FACING_BACK) {
                iBackCameraIndex = i; // 后置摄像头
            }
        }
    }

    /**
     * 该方法中开启camera，并初始化相机参数
     *@return void
     */
    private void initCameraParamsAndOpen() {
        // Order matters: the surface is attached and the parameters applied before startPreview.
        // Any failure releases the camera and leaves the field null, so later null checks skip it.
        try {
            camera.setPreviewDisplay(holder);
            // Turns the preview 90 degrees to fit the portrait lock set in onCreate.
            camera.setDisplayOrientation(90);
            updateCameraParameters();
            camera.startPreview();
        } catch (Exception e) {
            if (null != camera) {
                camera.release();
                camera = null;
            }

            e.printStackTrace();
        }
    }

    /**
     * 为相机Camera添加参数
     *
     */
    private void updateCameraParameters() {

        if (camera != null) {
            Camera.Parameters mParameters;

            mParameters = camera.getParameters();

            // The target ratio is the camera's current preview aspect; when the helper yields
            // null, the current preview size is left as it is.
            Camera.Size bestPreviewSize = getOptimalPreviewSize(
                    mParameters.getSupportedPreviewSizes(),
                    (double) mParameters.getPreviewSize().width
                            / mParameters.getPreviewSize().height);
            if (bestPreviewSize != null) {
                mParameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
            }

            Camera.Size bestPictureSize = getOptimalPictureSize(
                    mParameters.getSupportedPictureSizes(),
                    (double) mParameters.getPictureSize().width
                            / mParameters.getPictureSize().height);

            if (bestPictureSize != null) {
                mParameters.setPictureSize(bestPictureSize.width, bestPictureSize.height);
            }

            // Asks the camera to rotate the saved JPEG 90 degrees so it matches the portrait
            // preview.
            mParameters.setRotation(90);
            camera.setParameters(mParameters);
        }
    }

    /**
     * 按宽度排序预览尺寸，不选定尺寸，始终返回null
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double targetRatio) {
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        // Sorts the camera's own list in place by width, smallest first.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(final Camera.Size a, final Camera.Size b) {
                return new Double(a.width).compareTo(new Double(b.width));
            }
        });
        for (int i = sizes.size() - 1; i >= 0; i--) {
            Camera.Size size = sizes.get(i);
        }

        return optimalSize;
    }

    /**
     * 选择宽高比最接近1.6的图片尺寸
     */
    private Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, double targetRatio) {
        if (sizes == null)
            return null;

        Camera.Size optimalSize = null;
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            public int compare(final Camera.Size a, final Camera.Size b) {
                return new Double(a.width).compareTo(new Double(b.width));
            }
        });
        for (int i = sizes.size() - 1; i >= 0; i--) {
            Camera.Size size = sizes.get(i);
        }

        // Starting at 100 lets any real size win the first comparison, and the strict < keeps the
        // narrowest size on ties. Example: 1920x1080 gives |1.778 - 1.6| = 0.178 and 1280x800
        // gives 0, so 1280x800 is chosen.
        double minDiff = 100;
        for (Camera.Size size : sizes) {
            double fDistance = Math.abs((float) size.width / size.height - 1.6);
            if (fDistance < minDiff) {
                optimalSize = size;
                minDiff = fDistance;
            }
        }

        return optimalSize;
    }

    Camera.PictureCallback myPictureCallback = new Camera.PictureCallback() {

        // Runs after takePicture with the JPEG bytes. The stored image is cleared first, so if a
        // later step throws, the store holds an empty string rather than an older photo.
        public void onPictureTaken(byte[] data, Camera camera) {
            UserDefult.saveImageInfo(MyCameraActivity.this,"");
            // 停止预览
            camera.stopPreview();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            // bBack tells which lens took the picture. The image is turned only for the front one.
            if (!bBack) {
                // 前置摄像头要旋转180度
                bitmap = ImageUtil.rotateBitmap(bitmap, 180);
            }
            // Screen width in pixels, passed to WaterMask together with the xian drawable.
            float fWidth = MyCameraActivity.this.getWindowManager().getDefaultDisplay().getWidth();
            Bitmap mark = BitmapFactory.decodeResource(getResources(), R.drawable.xian);
            Bitmap subbitmap =  ImageUtil.WaterMask(fWidth, bitmap, mark);

            if ("".equals(TimeString)) {
                TimeString = "";
                AddressString = "";
                UsernameString = "";
            }
            // The three labels are drawn at x 20 and y 20, 50 and 80, in size 15 white, each one
            // on the bitmap returned by the call before it.
            subbitmap = ImageUtil.drawTextToLeftTop(MyCameraActivity.this, subbitmap, TimeString, 15, Color.WHITE, 20, 20);
            subbitmap = ImageUtil.drawTextToLeftTop(MyCameraActivity.this, subbitmap, AddressString, 15, Color.WHITE, 20, 50);
            subbitmap = ImageUtil.drawTextToLeftTop(MyCameraActivity.this, subbitmap, UsernameString, 15, Color.WHITE, 20, 80);
            // The shrunken bitmap, not the full-size one, is what gets encoded and stored.
            tempBitmap = ImageUtil.getsamilimage(subbitmap);

            String imgbase64str = ImageUtil.bitmapToBase64(tempBitmap);

            UserDefult.saveImageInfo(MyCameraActivity.this,imgbase64str);

            saveBitmap(tempBitmap);
        }
    };
    /**
     * surface创建或变化时打开后置摄像头并开始预览，销毁时释放摄像头
     */
    class MySurfaceCallback implements SurfaceHolder.Callback {

        /**
         * Looks up the lens ids first, then always opens the back camera.
         */
        public void surfaceCreated(SurfaceHolder holder) {
            getCameraInfo();
            camera = Camera.open(iBackCameraIndex);
            bBack = true;
            initCameraParamsAndOpen();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // Clears the capture block, then reopens the back camera so the preview is set up
            // again for the changed surface.
            status = false;
            camera.release();
            camera = null;
            camera = Camera.open(iBackCameraIndex);
            bBack = true;
            initCameraParamsAndOpen();

        }

        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            // Stops the preview and frees the camera when the surface goes away, leaving the field
            // null for the null checks elsewhere.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }

    }

    /**
     * Handles the buttons by the clicked view's id.
     */
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_change:
                onChange();
                break;
            case R.id.btn_take_photo:
                if (null != camera) {
                    // takePicture is asynchronous and the image arrives in myPictureCallback.
                    // status = true blocks touch focus and a second picture until the surface changes.
                    if (!status) {
                        camera.takePicture(null, null, myPictureCallback);
                    }
                    status = true;
                } else {
                    //控制类中止并且释放摄像头资源
                    status = false;
                    //状态改变，释放camera资源
                    if (null != camera) {
                        camera.release();
                        camera = null;
                    }

                    //重新初始化camera参数并开始预览
                    initCameraParamsAndOpen();
                }
                break;
        }
    }

    /**
     * Releases the current camera first so the other lens can be opened, then flips bBack to
     * record which lens is now active.
     */
    private void onChange() {
        if (null != camera) {
            camera.release();
            camera = null;
        }
        if (bBack) {
            camera = Camera.open(iFrontCameraIndex);
            initCameraParamsAndOpen();
            bBack = false;
        } else {
            camera = Camera.open(iBackCameraIndex);
            initCameraParamsAndOpen();
            bBack = true;
        }
    }

    /**
     * Releases the camera and returns to the caller with result code 999 and a "result" extra; the
     * photo itself reaches the caller only through the UserDefult store written just before this
     * call.
     */
    private void saveBitmap(Bitmap bm) {

        if (null != camera) {
            camera.release();
            camera = null;
        }
        Intent i=new Intent();
        //返回数据
        i.putExtra("result","回传成功");
        this.setResult(999, i);
        this.finish();
    }

}
