package com.altavia.bike.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * A ring-style progress view: the background image is drawn whole, and the content image over it
 * only inside the sector that starts at the start angle (degrees, clockwise from 3 o'clock, so 270
 * is the top) and sweeps progress / max of a full turn. Both images are stretched to the view.
 */
public class MaskProgress extends View {

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix contentMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private Bitmap background;
    private Bitmap content;
    private BitmapShader contentShader;
    private float max = 100;
    private float progress;
    private float startAngle;

    public MaskProgress(Context context) {
        super(context);
    }

    public void setBackgroundResId(int resId) {
        background = BitmapFactory.decodeResource(getResources(), resId);
        invalidate();
    }

    public void setContentResId(int resId) {
        content = BitmapFactory.decodeResource(getResources(), resId);
        contentShader = content == null ? null
                : new BitmapShader(content, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        contentPaint.setShader(contentShader);
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    /** Clamped to 0..max; a new value redraws the view. */
    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(0, 0, getWidth(), getHeight());
        if (background != null) {
            canvas.drawBitmap(background, null, bounds, bitmapPaint);
        }
        if (contentShader == null || max <= 0 || progress <= 0) {
            return;
        }
        // Scale the content image to the view, then paint only the pie slice of the sweep with it.
        float sx = content.getWidth() > 0 ? bounds.width() / content.getWidth() : 1;
        float sy = content.getHeight() > 0 ? bounds.height() / content.getHeight() : 1;
        contentMatrix.setScale(sx, sy);
        contentShader.setLocalMatrix(contentMatrix);
        canvas.drawArc(bounds, startAngle, 360 * progress / max, true, contentPaint);
    }
}
