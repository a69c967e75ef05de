/*
 * Static steps for the attendance photo; each takes a bitmap and returns the processed one, and
 * bitmapToBase64 produces the text that is sent.
 */
package com.prinoto.ehrapp.kayangehr.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 考勤照片的处理：旋转、水印、文字、缩小、Base64
 */
public class ImageUtil {

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // At 90 or 270 degrees the result's width and height swap; filtering smooths the resampled
        // pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    //照片缩放到屏幕宽度，左上角画上水印
    public static Bitmap WaterMask(float screenWidth, Bitmap src, Bitmap watermark) {
        // Height keeps the aspect ratio: a 3000x4000 photo at a screen width of 1080 becomes
        // 1080x1440. The floor of 1 avoids a zero height.
        int height = Math.max(1, Math.round(src.getHeight() * screenWidth / src.getWidth()));
        // copy gives a mutable ARGB_8888 bitmap, which a Canvas needs in order to draw on it.
        Bitmap photo = Bitmap.createScaledBitmap(src, Math.round(screenWidth), height, true).copy(Bitmap.Config.ARGB_8888, true);
        // The watermark is drawn at its own pixel size, not scaled with the photo.
        new Canvas(photo).drawBitmap(watermark, 0, 0, null);
        return photo;
    }

    //在(left, top)处画文字，单位dp
    public static Bitmap drawTextToLeftTop(Context context, Bitmap bitmap, String text, int size, int color, int paddingLeft, int paddingTop) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size * density);
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The y value is the text baseline: size 14 and paddingTop 10 at density 3 give a 42 px
        // font with its baseline at 72 px.
        new Canvas(result).drawText(text, paddingLeft * density, (paddingTop + size) * density, paint);
        return result;
    }

    //缩小一半用于上传
    public static Bitmap getsamilimage(Bitmap bitmap) {
        // Halves each side with a floor of 1 px: 1080x1440 becomes 540x720.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
        return Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP);
    }
}
