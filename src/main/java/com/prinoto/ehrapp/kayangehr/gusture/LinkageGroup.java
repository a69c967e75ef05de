/*
 * Shows a drawn gesture in miniature as nine dot views in a three-column grid; autoLinkage greys
 * every dot, then colours the ones whose node numbers it gets.
 */
package com.prinoto.ehrapp.kayangehr.gusture;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

/**
 * 手势预览: a small 3x3 of dots, child i-1 is node i.
 */
public class LinkageGroup extends GridLayout {

    public LinkageGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        // A 10 dp dot with a 5 dp margin on each side makes each cell 20 dp and the whole grid 60
        // dp square.
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < 9; i++) {
            LayoutParams params = new LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(size / 2, size / 2, size / 2, size / 2);
            addView(new View(context), params);
        }
        clearLinkage();
    }

    public void autoLinkage(int[] nodes, int color) {
        clearLinkage();
        for (int node : nodes) {
            // Node numbers must be 1 to 9; any other number makes getChildAt return null here.
            light(node - 1, color);
        }
    }

    public void clearLinkage() {
        for (int i = 0; i < 9; i++) {
            light(i, Color.LTGRAY);
        }
    }

    private void light(int index, int color) {
        // Each dot gets a fresh drawable, so recolouring one dot leaves the others unchanged.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        getChildAt(index).setBackground(dot);
    }
}
