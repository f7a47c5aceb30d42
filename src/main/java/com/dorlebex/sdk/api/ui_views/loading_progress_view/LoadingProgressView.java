/*
 * Draws a 270-degree white arc whose start angle a repeating animator turns, redrawing the view on
 * each frame. Start shows the view and runs the animator; stop cancels it and hides the view
 * again.
 */
package com.dorlebex.sdk.api.ui_views.loading_progress_view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinning arc shown while the page loads. It stays hidden until startLoadingAnimation.
 */
public class LoadingProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * From 0 to 360 in 1000 ms, repeated without end and linear, so the arc turns at a steady 360
     * degrees per second.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private float angle;

    public LoadingProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(8f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        setVisibility(GONE);
    }

    public void startLoadingAnimation() {
        setVisibility(VISIBLE);
        animator.start();
    }

    public void stopLoadingAnimation() {
        animator.cancel();
        setVisibility(GONE);
    }

    /** The arc is a tenth of the view size wide. */
    public void setCircleWidthRelativeToSize(int size) {
        // For a size of 200 the stroke is 20; below 10 the quotient drops under 1 and is held at
        // 1, so 5 gives 1 rather than 0.5.
        paint.setStrokeWidth(Math.max(1f, size / 10f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is drawn centred on its path, so the bounds are pulled in by half its width to
        // keep the arc inside the view: with width 8 they run from 4 to the width minus 4.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270f, false, paint);
    }
}
