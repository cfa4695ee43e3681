/*
 * Resolves tile colours from several sources and renders the tile shape into cached bitmaps. The
 * sources are explicit values, colour resources, a per-tile theme stored in prefs, the dashboard
 * tile colour, or a Device's online and running-app state. draw builds a bitmap lazily for the
 * current shadow mode. Size, padding and colour setters discard both cached bitmaps so that the
 * next draw rebuilds them.
 */
package com.weldenor.aladdinsettopbox.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.weldenor.aladdincore.model.Device;
import com.weldenor.aladdincore.model.TileTheme;
import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.application.Prefs;
import com.weldenor.aladdinsettopbox.application.Utils;

import java.lang.ref.WeakReference;

/**
 * Tile with its top-right corner cut off. It has an optional corner triangle in cornerColor and an
 * optional drop shadow. Each mode is rendered into a bounds-sized bitmap, again after a change of
 * size, padding or colour.
 */
public class TileDrawable extends Drawable {
  /**
   * Weak references let the GC reclaim cached bitmaps; draw regenerates any that have been
   * collected.
   */
  private WeakReference<Bitmap> bmp;
  private WeakReference<Bitmap> bmpWithShadow;
  private int height;
  int menuColor;
  private int width;
  /**
   * The side length in pixels of the cut-off triangle, fixed at construction.
   */
  private final int cornerWidth;
  /**
   * The inset applied on every side; it also sets the shadow blur radius to padding/2.
   */
  private int padding = 0;
  private boolean shadowOn;
  private int cornerColor;
  private int baseColor;
  private final Paint paint;
  private final Context context;

  /**
   * All other constructors resolve their colours and delegate here. Both arguments are ARGB
   * values, not resource ids.
   */
  public TileDrawable(int baseColor, int cornerColor, Context context) {
    this.context = context;
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    this.baseColor = baseColor;
    this.cornerColor = cornerColor;
    this.cornerWidth = Utils.getCornerWidth(context);
  }

  /**
   * The corner is transparent, so no corner triangle is painted.
   */
  public TileDrawable(Context context, String tileId) {
    this(getBackgroundColor(context, tileId),
        context.getResources().getColor(android.R.color.transparent), context);
  }

  public TileDrawable(Context context, Device device, String tileId) {
    this(getBackgroundColor(context, tileId),
        getCornerColorForDevice(device, context), context);
  }

  public TileDrawable(Context context, int baseColorId, Device device) {
    this(context.getResources().getColor(baseColorId),
        getCornerColorForDevice(device, context), context);
  }

  /**
   * Lookup order: a stored theme for a non-null tileId; otherwise the dashboard tile colour from
   * prefs, unless it is transparent; otherwise tile_background. For example, a null tileId with a
   * transparent dashboard colour gives tile_background.
   */
  private static int getBackgroundColor(Context context, String tileId) {
    Prefs prefs = new Prefs(context);
    String themeString = null;
    if (tileId != null) {
      themeString = prefs.getTileTheme(tileId);
    }
    int backgroundColor;
    if (themeString == null) {
      backgroundColor =
          prefs.getDashboardTilesColor() != Color.TRANSPARENT ? prefs.getDashboardTilesColor() : context.getResources
              ().getColor(R.color.tile_background);
    } else {
      TileTheme tileTheme = new TileTheme(themeString);
      backgroundColor = tileTheme.getBackgroundColor();
    }
    return backgroundColor;
  }

  /**
   * Offline takes precedence over a running app; an online device with no active app gets a
   * transparent corner and therefore no triangle.
   */
  private static int getCornerColorForDevice(Device device, Context context) {
    int colorId;
    if (!device.isOnline()) {
      colorId = R.color.offline_tile_corner;
    } else if (device.getActiveAppID() != null) {
      colorId = R.color.running_app_tile_corner;
    } else {
      colorId = android.R.color.transparent;
    }
    return context.getResources().getColor(colorId);
  }

  public TileDrawable(Context context, int baseColorId, int cornerColorId) {
    this(context.getResources().getColor(baseColorId), context.getResources().getColor
        (cornerColorId), context);
  }

  /**
   * A null tileId skips the theme lookup, so the colour comes from prefs or tile_background.
   */
  public TileDrawable(Context context, int cornerColorId) {
    this(getBackgroundColor(context, null),
        context.getResources().getColor(cornerColorId), context);
  }

  @Override
  public void draw(Canvas canvas) {
    // Held strongly while drawn, so the GC cannot drop it in between.
    Bitmap bmpToDraw;
    // Each shadow mode has its own cache, so toggling the shadow does not discard the other
    // bitmap.
    if (shadowOn) {
      bmpToDraw = bmpWithShadow == null ? null : bmpWithShadow.get();
      if (bmpToDraw == null) {
        bmpWithShadow = new WeakReference<>(bmpToDraw = generateBitmap(true));
      }
    } else {
      bmpToDraw = bmp == null ? null : bmp.get();
      if (bmpToDraw == null) {
        bmp = new WeakReference<>(bmpToDraw = generateBitmap(false));
      }
    }
    canvas.drawBitmap(bmpToDraw, 0, 0, paint);
  }

  private Bitmap generateBitmap(boolean shadowOn) {
    // Requires a positive size from setBounds first, because Bitmap.createBitmap rejects a zero
    // width or height.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Path path = new Path();
    // Triangle example: width 200, padding 10 and cornerWidth 30 give the points (160,10),
    // (190,10) and (190,40).
    if (shouldDrawCorner()) {
      paint.setColor(cornerColor);
      path.moveTo(width - padding - cornerWidth, padding);
      path.lineTo(width - padding, padding);
      path.lineTo(width - padding, cornerWidth + padding);
      path.close();
      canvas.drawPath(path, paint);
      path = new Path();
    }

    // Draws the shape in white with a black blurred shadow, then clears the shape's interior so
    // that only the shadow outside it remains. With a visible corner, the shape is the full
    // rectangle including the triangle.
    if (shadowOn) {
      paint.setColor(Color.WHITE);
      setShadowLayer(true);
      path.moveTo(padding, padding);
      if (isCornerVisible()) {
        path.lineTo(width - padding, padding);
      } else {
        path.lineTo(width - padding - cornerWidth, padding);
        path.lineTo(width - padding, cornerWidth + padding);
      }
      path.lineTo(width - padding, height - padding);
      path.lineTo(padding, height - padding);
      path.close();
      canvas.drawPath(path, paint);
      setShadowLayer(false);
      // punch the hole
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      canvas.drawPath(path, paint);
      paint.setXfermode(null);
      path = new Path();
    }

    // The base fill covers the cut shape and shares the triangle's diagonal edge.
    paint.setColor(baseColor);
    path.moveTo(padding, padding);
    path.lineTo(width - padding - cornerWidth, padding);
    path.lineTo(width - padding, cornerWidth + padding);
    path.lineTo(width - padding, height - padding);
    path.lineTo(padding, height - padding);
    path.close();
    canvas.drawPath(path, paint);

    if (shouldDrawCorner() && !isBackgroundVisible()) {
      paint.setColor(cornerColor);
    }

    // With a visible corner, the clear pass wiped out the triangle drawn earlier, so it is painted
    // again on top.
    if (shadowOn && shouldDrawCorner() && isCornerVisible()) {
      path = new Path();
      paint.setColor(cornerColor);
      path.moveTo(width - padding - cornerWidth, padding);
      path.lineTo(width - padding, padding);
      path.lineTo(width - padding, cornerWidth + padding);
      path.close();
      canvas.drawPath(path, paint);
    }
    return bitmap;
  }

  /**
   * The flag turns the shadow on or off.
   */
  private void setShadowLayer(boolean on) {
    // The blur radius is half the padding with zero offset; for example, padding 8 gives a radius
    // of 4. Turning the shadow off sets the radius to 0.
    paint.setShadowLayer(on ? padding / 2 : 0, 0, 0, on ? Color.BLACK : Color.TRANSPARENT);
  }

  private boolean isCornerVisible() {
    return shouldDrawCorner();
  }

  private boolean shouldDrawCorner() {
    return cornerColor != Color.TRANSPARENT;
  }

  private boolean isBackgroundVisible() {
    return baseColor != Color.TRANSPARENT;
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    // Only a size change discards the bitmaps; moving the bounds without resizing keeps them.
    if (right - left != width || bottom - top != height) {
      reset();
    }
    width = right - left;
    height = bottom - top;
  }

  @Override
  public void setBounds(Rect bounds) {
    setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
  }

  @Override
  public void setAlpha(int alpha) {

  }

  @Override
  public void setColorFilter(ColorFilter cf) {

  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  /**
   * Recycles the cached bitmaps and drops the references, so the next draw has to regenerate them.
   */
  private void reset() {
    if (bmp != null && bmp.get() != null) {
      bmp.get().recycle();
    }
    bmp = null;
    if (bmpWithShadow != null && bmpWithShadow.get() != null) {
      bmpWithShadow.get().recycle();
    }
    bmpWithShadow = null;
  }

  /**
   * Does nothing when the colour is unchanged, which avoids a rebuild; it does not request a
   * redraw itself.
   */
  public void setBaseColor(int baseColor) {
    if (baseColor != this.baseColor) {
      this.baseColor = baseColor;
      reset();
    }
  }

  public void setCornerColor(int cornerColor) {
    if (cornerColor != this.cornerColor) {
      this.cornerColor = cornerColor;
      reset();
    }
  }

  /**
   * Always discards the bitmaps and requests a redraw, even when the padding is unchanged.
   */
  public void setPadding(int padding) {
    this.padding = padding;
    reset();
    invalidateSelf();
  }

  /**
   * Only switches which cache draw uses; nothing is discarded.
   */
  public void setShadowOn(boolean shadowOn) {
    this.shadowOn = shadowOn;
    invalidateSelf();
  }

  /**
   * Recomputes the corner colour from the device's current state.
   */
  public void setDevice(Device device) {
    setCornerColor(getCornerColorForDevice(device, context));
  }

  /**
   * Releases the bitmaps and detaches the callback, so the drawable no longer invalidates its
   * host.
   */
  public void clear() {
    reset();
    setCallback(null);
  }
}
