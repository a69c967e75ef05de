/*
 * Draws a nine-point pattern pad and turns one finger drag into an ordered list of node numbers.
 * onTouchEvent collects nodes as the finger passes over their circles and reports them through
 * GestureCallback. onDraw paints rings, filled centres and connecting lines from the same nodes
 * list. The touch handler alone changes nodes, error and touching; onDraw reads them after the
 * invalidate that ends every event.
 */
package com.prinoto.ehrapp.kayangehr.gusture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势: nodes 1..9 row by row, centred in a 3x3 grid of the view's size.
 */
public class Lock9View extends View {

    /**
     * Colour for a path that is not in error; an error path is drawn in red instead.
     */
    public int lineColor = 0xFF3F8EFC;
    /**
     * When false, a gesture the callback rejects is never kept on screen in red.
     */
    private boolean settingMode = true;
    private boolean error;
    private boolean touching;
    private float touchX, touchY;
    private List<Integer> nodes = new ArrayList<>();
    private GestureCallback gestureCallback;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface GestureCallback {
        void onNodeConnected(@NonNull int[] numbers);

        boolean onGestureFinished(@NonNull int[] numbers);
    }

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSettingMode(boolean settingMode) {
        this.settingMode = settingMode;
    }

    public void setGestureCallback(GestureCallback gestureCallback) {
        this.gestureCallback = gestureCallback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square, so the 3x3 cells are square and the circles sit evenly.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    private float centerX(int node) {
        // The column comes from (node-1)%3: node 5 gives (1+0.5)*w/3, the middle, and node 3 gives
        // 2.5*w/3, the right column.
        return ((node - 1) % 3 + 0.5f) * getWidth() / 3;
    }

    private float centerY(int node) {
        return ((node - 1) / 3 + 0.5f) * getHeight() / 3;
    }

    private float radius() {
        // A ninth of the side makes each circle's diameter two thirds of a cell, so neighbouring
        // circles never touch.
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    private int[] numbers() {
        int[] result = new int[nodes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = nodes.get(i);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                error = false;
                nodes.clear();
                touching = true;
                // fall through: the first point may hit a node
            case MotionEvent.ACTION_MOVE:
                for (int i = 1; i <= 9; i++) {
                    // A node joins only when a touch sample lands inside its circle, and each node
                    // joins once. A fast stroke from 1 to 3 can skip 2, since no in-between node
                    // is added.
                    if (!nodes.contains(i) && Math.hypot(touchX - centerX(i), touchY - centerY(i)) <= radius()) {
                        nodes.add(i);
                        if (gestureCallback != null) {
                            // The callback gets the whole path so far each time, not only the new
                            // node.
                            gestureCallback.onNodeConnected(numbers());
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                if (!nodes.isEmpty() && gestureCallback != null) {
                    // true: 显示错误直到下次触摸; 验证模式不保留轨迹
                    error = gestureCallback.onGestureFinished(numbers()) && settingMode;
                }
                // An empty path on release skips the callback and just clears and redraws.
                if (!error) {
                    nodes.clear();
                }
                break;
        }
        invalidate();
        // Consuming every event, DOWN included, keeps MOVE and UP arriving for the rest of the
        // drag.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        int color = error ? Color.RED : lineColor;
        paint.setStrokeWidth(r / 8);
        for (int i = 1; i <= 9; i++) {
            boolean on = nodes.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(on ? color : Color.LTGRAY);
            canvas.drawCircle(centerX(i), centerY(i), r, paint);
            if (on) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX(i), centerY(i), r / 3, paint);
            }
        }
        paint.setColor(color);
        for (int i = 1; i < nodes.size(); i++) {
            canvas.drawLine(centerX(nodes.get(i - 1)), centerY(nodes.get(i - 1)), centerX(nodes.get(i)), centerY(nodes.get(i)), paint);
        }
        // While the finger is down, a trailing line follows it from the last connected node.
        if (touching && !nodes.isEmpty()) {
            int last = nodes.get(nodes.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
    }
}
