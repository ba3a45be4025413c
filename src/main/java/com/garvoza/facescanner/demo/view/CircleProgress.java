/*
 * Draws a full grey ring and a green arc that starts at twelve o'clock, with a sweep proportional
 * to score clamped to 0..100. setScore either jumps straight to a value or animates from the
 * current score with a ValueAnimator. Any animation still running is cancelled first, so two
 * animators never change the score at once.
 */
package com.garvoza.facescanner.demo.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度：灰色底环上按分数（0-100）画出绿色弧
 */
public class CircleProgress extends View {
    public float score = 0;
    public ValueAnimator animator;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setScore(float score) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        this.score = score;
        invalidate();
    }

    public void setScore(int score, boolean animate) {
        if (!animate) {
            setScore(score);
            return;
        }
        // Cancels a running animation but keeps the score it had reached, so the new animation
        // starts where the arc is now.
        setScore(this.score);
        animator = ValueAnimator.ofFloat(this.score, score);
        animator.addUpdateListener(animation -> {
            this.score = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a fortieth of the width, at least 2 px; a view 200 wide gets a 5 px
        // stroke. Insetting the oval by half the stroke keeps the ring inside the view.
        float stroke = Math.max(getWidth() / 40f, 2f);
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(46, 125, 50));
        // -90 starts the arc at the top. A score of 75 sweeps 270 degrees clockwise, and values
        // outside 0..100 are clamped.
        canvas.drawArc(oval, -90, 360 * Math.max(0, Math.min(score, 100)) / 100f, false, paint);
    }
}
