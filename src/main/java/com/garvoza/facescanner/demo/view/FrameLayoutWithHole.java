/*
 * Covers its whole area with a dark translucent fill and cuts a transparent circle at the position
 * and radius set by setHoleInfo, so whatever lies beneath shows through the hole.
 */
package com.garvoza.facescanner.demo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 半透明遮罩层，中间留出一个透明的圆孔
 */
public class FrameLayoutWithHole extends FrameLayout {
    public float holeX;
    public float holeY;
    public float holeRadius;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FrameLayoutWithHole(Context context) {
        this(context, null);
    }

    public FrameLayoutWithHole(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this call the mask is never drawn.
        setWillNotDraw(false);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setHoleInfo(float x, float y, float radius) {
        holeX = x;
        holeY = y;
        holeRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing into an offscreen layer lets the CLEAR circle erase only the mask, not what is
        // already on the window. Alpha 179 of 255 is about 70% opacity.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(Color.argb(179, 0, 0, 0));
        canvas.drawCircle(holeX, holeY, holeRadius, paint);
        canvas.restoreToCount(layer);
    }
}
