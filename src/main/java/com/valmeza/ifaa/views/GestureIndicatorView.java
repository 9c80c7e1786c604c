/*
 * Draws one circle whose look depends on the display mode: an outline in the default color or a
 * filled disc in the linkage color. setDisplayMode must be called before the first draw, since
 * onDraw switches on displayMode and a null enum there throws NullPointerException.
 */
package com.valmeza.ifaa.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

public class GestureIndicatorView extends View {
    private int defaultColor;
    private int linkageColor;
    private Paint paint;
    private float radius;
    private DisplayMode displayMode;
    private float centerY;
    private float centerX;

    public enum DisplayMode {
        DEFAULT, PROMPT
    }

    public GestureIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both sizes, so the measured height follows the width spec.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The circle fits the smaller side and sits at the top-left: specs 100 by 80 give radius
        // 40 and center (40, 40).
        width = width >= height ? height : width;
        // Integer division: a 81-pixel side gives radius 40.
        radius = width / 2;
        centerX = centerY = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (displayMode) {
            case DEFAULT:
                paint.setStyle(Style.STROKE);
                paint.setColor(defaultColor);
                break;
            case PROMPT:
                paint.setStyle(Style.FILL);
                paint.setColor(linkageColor);
                break;
        }
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    /**
     * Color setters do not redraw; a new color shows on the next draw, such as the one
     * setDisplayMode requests.
     */
    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public void setLinkageColor(int linkageColor) {
        this.linkageColor = linkageColor;
    }
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

}
