/*
 * Draws a circle that sweeps closed and then a two-stroke check mark inside it, animated in
 * sequence. startAnimation builds a fresh AnimatorSet whose value animators write sweepAngle,
 * shortLength and longLength and request redraws, while onDraw turns those fields into the arc and
 * lines around the view's center. When the set ends, the animators are forced to their final
 * values, the finish listener is called, and a short bounce scale follows. resetState and
 * setPaintColor change the paints shared by every frame.
 */
package com.valmeza.ifaa.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.BounceInterpolator;

/**
 * FaceAuth success view.
 *
 */
public class FaceAuthSuccessView extends View {
    private float centerX;
    private float centerY;
    /**
     * Applied to both paints once in initPaints; changing it later has no effect.
     */
    private float strokeWidth = 10;

    private Paint arcPaint;
    private Paint linePaint;

    private int sweepAngle;
    /**
     * Radius used until startAnimation sets it; startAnimation also trims its argument by 20.
     */
    private float radius = 150;
    private final RectF arcBounds = new RectF();

    private ValueAnimator sweepAnimator;
    private ValueAnimator longAnimator;
    private ValueAnimator shortAnimator;

    private OnFinishListener onFinishListener;

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Length of each check-mark stroke along x; the strokes grow from 0 to radius / 2 during the
     * animation.
     */
    private Float shortLength = 0f;
    private Float longLength = 0f;
    private AnimatorSet animatorSet = new AnimatorSet();

    public FaceAuthSuccessView(Context context) {
        this(context, null);
    }

    public FaceAuthSuccessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaceAuthSuccessView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    private void initPaints() {
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStyle(Paint.Style.STROKE);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The arc's square bounds are rebuilt every frame from the current center and radius, so
        // layout or radius changes show on the next draw. With radius 180 the short stroke runs
        // from (cx - 90, cy) to (cx, cy + 90) and the long one from (cx, cy + 90) to (cx + 90, cy
        // - 45), since it rises 1.5 times its length.
        arcBounds.left = centerX - radius;
        arcBounds.top = centerY - radius;
        arcBounds.right = centerX + radius;
        arcBounds.bottom = centerY + radius;
        // Drawing arcs
        canvas.drawArc(arcBounds, 0, sweepAngle, false, arcPaint);

        // Draw the short gesture line
        canvas.drawLine(centerX - radius / 2, centerY, centerX - radius / 2 + shortLength, centerY + shortLength, linePaint);
        // Draw the long gesture line
        canvas.drawLine(centerX, centerY + radius / 2, centerX + longLength, centerY + radius / 2 - longLength * 1.5f, linePaint);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getWidth and getHeight give the size from the last layout, so the first measure can
        // still see 0; startAnimation calls updateCenter again before drawing.
        updateCenter();
    }

    /**
     * Update the center point after some attributes changed
     */
    private void updateCenter() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Integer division before the float store: a 301-pixel width gives centerX 150.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
    }

    public void startAnimation(int radius) {

        // Set before the running check, so a call during a run changes the radius of the frames
        // still to come. For example 200 gives 180, and 0 or a negative value gives 130.
        this.radius = radius <= 0 ? 150 - 20 : radius - 20;

        // A second call while the set runs does not restart it.
        if (animatorSet != null && animatorSet.isRunning()) {
            return;
        }
        resetState();
        updateCenter();
        // A new set each time, so a second run holds only its own animators and end listener.
        animatorSet = new AnimatorSet();

        // Arc sweeps 0 to 360 degrees in 200 ms; then each stroke takes 100 ms, about 400 ms in
        // all.
        sweepAnimator = ValueAnimator.ofInt(0, 360);
        shortAnimator = ValueAnimator.ofFloat(0, this.radius / 2);
        longAnimator = ValueAnimator.ofFloat(0, this.radius / 2);

        sweepAnimator.setDuration(200);
        shortAnimator.setDuration(100);
        longAnimator.setDuration(100);

        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                sweepAngle = (int) (valueAnimator.getAnimatedValue());
                invalidate();
            }
        });

        shortAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                shortLength = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        longAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                longLength = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        // Order is arc, then short stroke, then long stroke, so the check mark is drawn left
        // stroke first.
        animatorSet.play(sweepAnimator).before(shortAnimator);
        animatorSet.play(longAnimator).after(shortAnimator);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending each animator pins the fields at their final values, so the full check
                // mark stays drawn.
                cancelAnimations();
                // Callback completion
                if (onFinishListener != null) {
                    // The bounce plays only when a finish listener is set.
                    onFinishListener.onFinish();

                    // Play the scale animation
                    playBounceAnimation();
                }
            }
        });

        animatorSet.start();
    }

    /**
     * Play the bounce animation
     */
    private void playBounceAnimation() {
        // Scales 1 to 1.1 and back on both axes over 1000 ms with a bouncing curve.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(FaceAuthSuccessView.this, "scaleX", 1, 1.1f, 1);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(FaceAuthSuccessView.this, "scaleY", 1, 1.1f, 1);
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.setDuration(1000);
        scaleSet.setInterpolator(new BounceInterpolator());
        scaleSet.playTogether(animatorX, animatorY);
        scaleSet.start();
    }

    /**
     * End the animations
     */
    public void cancelAnimations() {
        // Mark the end status
        if (sweepAnimator != null) {
            sweepAnimator.end();
        }
        if (shortAnimator != null) {
            shortAnimator.end();
        }
        if (longAnimator != null) {
            longAnimator.end();
        }
        // clearAnimation clears only a view Animation, not these ValueAnimators, which end() above
        // handles.
        clearAnimation();
    }

    /**
     * Reset the drawing state and colors.
     */
    public void resetState() {
        // No invalidate here; the reset state shows on the next draw.
        sweepAngle = 0;
        shortLength = 0f;
        longLength = 0f;
        arcPaint.setColor(Color.WHITE);
        linePaint.setColor(Color.WHITE);
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        // Only the first listener is kept; later calls are ignored, including a null meant to
        // clear it.
        if (this.onFinishListener == null) {
            this.onFinishListener = onFinishListener;
        }
    }

    /**
     * Set the color of the arc and the check mark.
     *
     * @param color path color
     */
    public void setPaintColor(int color) {
        this.arcPaint.setColor(color);
        this.linePaint.setColor(color);
        invalidate();
    }

}
