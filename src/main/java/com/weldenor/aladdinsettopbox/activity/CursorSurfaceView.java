package com.weldenor.aladdinsettopbox.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Transparent surface over the web page that draws an arrow cursor at (cursorX, cursorY). It
 * draws only between resume() and pause(); a paused surface is cleared. The position is in pixels
 * of this view, which covers the page.
 */
public class CursorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final int CURSOR_WIDTH = 32;
    private static final int CURSOR_HEIGHT = 32;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path cursorPath = new Path();

    private int cursorX = 100;
    private int cursorY = 100;
    private boolean resumed;
    private boolean surfaceReady;

    public CursorSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drawn above the web view, transparent apart from the cursor.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);

        // Arrow with its tip at the cursor position.
        cursorPath.moveTo(0, 0);
        cursorPath.lineTo(0, CURSOR_HEIGHT);
        cursorPath.lineTo(CURSOR_WIDTH * 0.3f, CURSOR_HEIGHT * 0.72f);
        cursorPath.lineTo(CURSOR_WIDTH * 0.72f, CURSOR_HEIGHT * 0.72f);
        cursorPath.close();

        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2);
    }

    public void resume() {
        resumed = true;
        drawCursor();
    }

    public void pause() {
        resumed = false;
        drawCursor();
    }

    public int getCursorX() {
        return cursorX;
    }

    public int getCursorY() {
        return cursorY;
    }

    public void setCursorX(int x) {
        cursorX = x;
        drawCursor();
    }

    public void setCursorY(int y) {
        cursorY = y;
        drawCursor();
    }

    public int getCursorWidth() {
        return CURSOR_WIDTH;
    }

    public int getCursorHeight() {
        return CURSOR_HEIGHT;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        drawCursor();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawCursor();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Clears the surface and, while resumed, draws the cursor. Nothing is drawn before the surface
     * exists; surfaceCreated draws then.
     */
    private void drawCursor() {
        if (!surfaceReady) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (resumed) {
            canvas.save();
            canvas.translate(cursorX, cursorY);
            canvas.drawPath(cursorPath, fillPaint);
            canvas.drawPath(cursorPath, outlinePaint);
            canvas.restore();
        }
        holder.unlockCanvasAndPost(canvas);
    }
}
