/*
 * A bar whose filled width follows the load percentage given to setProgress, drawn in the colour
 * given to setColor.
 */
package com.prinoto.ehrapp.kayangehr.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * WebView顶部的加载进度条
 */
public class ProgressView extends View {

    private final Paint paint = new Paint();
    private int progress;

    public ProgressView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    //0..100
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width of 1080 at progress 37 fills 399.6 px; the value is not clamped to 0..100.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
