/*
 * Drawable that fills the largest circle fitting its bounds with a bitmap, through a shader built
 * once in the constructor. onBoundsChange rewrites the shader matrix whenever the bounds change,
 * so draw only has to fill a circle with the shaded paint. Both intrinsic width and height report
 * the size given to the constructor.
 */
package com.lorroria.android.ebp.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled into a circle. Its intrinsic size is the size given, in pixels.
 */
public class ImageCircular extends Drawable {
    private final Bitmap bitmap;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader shader;

    public ImageCircular(Bitmap bitmap, int size) {
        this.bitmap = bitmap;
        this.size = size;
        // CLAMP repeats edge pixels outside the bitmap, and the scaling below keeps those pixels
        // outside the bounds.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The bitmap is stretched over the bounds, so the circle shows the whole picture.
        Matrix matrix = new Matrix();
        // Example: a 200x100 bitmap in 48x48 bounds scales by 0.24 across and 0.48 down, so the
        // aspect ratio is not kept.
        matrix.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        // The translate comes after the scale, so the bitmap's origin lands on the top-left corner
        // of the bounds in canvas coordinates.
        matrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side, so in bounds that are not square the circle is
        // centered and the extra length stays empty.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT, because everything outside the circle is transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
