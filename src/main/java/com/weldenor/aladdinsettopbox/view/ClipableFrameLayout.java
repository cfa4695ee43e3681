/*
 * Clips everything the children draw to a polygon inset from each edge by the bottom padding, with
 * the top-right corner cut off diagonally by the width from Utils.getCornerWidth. The path is
 * rebuilt from the current size on every dispatchDraw.
 */
package com.weldenor.aladdinsettopbox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.weldenor.aladdinsettopbox.application.Utils;

public class ClipableFrameLayout extends FrameLayout {

    public ClipableFrameLayout(Context context) {
        super(context);
    }

    public ClipableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClipableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is set before the children draw, so it affects only child content and not the
        // background drawn earlier.
        canvas.clipPath(getPath());
        super.dispatchDraw(canvas);
    }

    private Path getPath() {
        Path path = new Path();

        int width = getWidth();
        int height = getHeight();
        int cornerWidth = Utils.getCornerWidth(getContext());
        int padding = getPaddingBottom();

        // Example with width 200, height 100, padding 10 and corner 20: (10,10) to (170,10) to
        // (190,30) to (190,90) to (10,90), then closed back to the start.
        path.moveTo(padding , padding);
        path.lineTo(width - padding - cornerWidth, padding);
        path.lineTo(width - padding, padding + cornerWidth);
        path.lineTo(width - padding, height - padding);
        path.lineTo(padding, height - padding);

        path.close();

        return path;
    }
}
