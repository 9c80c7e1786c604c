package com.valmeza.ifaa.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.valmeza.ifaa.R;

import java.util.List;

/**
 * Customized keyboard that redraws the empty and delete keys.
 *
 */
public class CustomKeyboardView extends KeyboardView {
    private Drawable delDrawable;
    private Context context;

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            List<Key> keys = getKeyboard().getKeys();

            for (Key key : keys) {
                // check key code
                if (key.codes[0] == -10 || key.codes[0] == Keyboard.KEYCODE_DELETE) {
                    drawKey(canvas, key);
                }
            } // for
        } catch (Exception e) {
            // The exception is swallowed, so a bad key leaves the default drawing instead of
            // breaking onDraw.
            e.printStackTrace();
        }
    }

    /**
     * Draw key
     *
     * @param canvas canvas
     * @param key    key
     */
    private void drawKey(Canvas canvas, Key key) {
        if (key.codes[0] == -10) {
            // Fill flat key background
            drawKeyBackground(key, canvas, R.color.keyboard_empty_key_normal_color);
            // Draw key label
            drawKeyIcon(canvas, key, null);
        } else if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
            drawKeyBackground(key, canvas, R.drawable.keyboard_del_btn);
            drawKeyIcon(canvas, key, this.delDrawable);
        }
    }

    /**
     * Draw key background
     *
     * @param key       key
     * @param canvas    canvas
     * @param drawResId drawable id
     */
    private void drawKeyBackground(Key key, Canvas canvas, int drawResId) {
        // This accepts a color or drawable resource id. Both resource kinds are passed in by
        // drawKey.
        Drawable background = context.getResources().getDrawable(drawResId);
        int[] state = key.getCurrentDrawableState();
        // Pressed and focused state is applied only to keys with a nonzero code.
        if (key.codes[0] != 0) {
            background.setState(state);
        }
        background.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
        background.draw(canvas);
    }

    /**
     * Draw key icon
     *
     * @param canvas   canvas
     * @param key      key
     * @param iconDraw icon drawable
     */
    private void drawKeyIcon(Canvas canvas, Key key, Drawable iconDraw) {
        try {
            Rect rect = new Rect();
            Paint paint = new Paint();
            paint.setTextAlign(Align.CENTER);
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.DEFAULT);

            if (key.label != null) {
                paint.getTextBounds(key.label.toString(), 0, key.label.toString().length(), rect);
                canvas.drawText(key.label.toString(), key.x + key.width / 2, key.y + key.height / 2 + rect.height() / 2, paint);
            }
            if (iconDraw != null) {
                // Set icon
                key.icon = iconDraw;
            }
            if (key.icon != null) {
                int iconHeight = key.icon.getIntrinsicHeight();
                int iconWidth = key.icon.getIntrinsicWidth();

                // If the key is at least twice the icon in both dimensions, the icon is drawn at
                // its intrinsic size.
                if (key.width >= iconWidth * 2 && key.height >= iconHeight * 2) {
                    // Draw icon
                    drawIconAt(canvas, key, iconWidth, iconHeight);
                } else {
                    // Draw the image after scaling

                    final int drawWidth, drawHeight;
                    // Calculate the scale according to the width
                    double ratio = iconWidth * 1.0 / key.width;
                    // The icon is fitted to the key width first and falls back to fitting the
                    // height. For example, a 100x50 icon on an 80x60 key gives ratio 1.25 and a
                    // fitted size of 80x40, which is drawn at 40x20.
                    int scaleHeight = (int) (iconHeight / ratio) <= key.height ? (int) (iconHeight / ratio) : key.height;
                    if ((int) (iconHeight / ratio) <= key.height) {
                        drawWidth = key.width;
                        drawHeight = scaleHeight;
                    } else {
                        // Calculate the scale according to the height
                        ratio = iconHeight * 1.0 / key.height;
                        int scaleWidth = (int) (iconWidth / ratio) <= key.width ? (int) (iconWidth / ratio) : key.width;
                        drawWidth = scaleWidth;
                        drawHeight = key.height;
                    }
                    // Draw icon
                    drawIconAt(canvas, key, drawWidth / 2, drawHeight / 2);
                }
            } // if-else
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draw icon in center of the key
     *
     * @param canvas      canvas
     * @param key         key
     * @param iconDrawWidth  icon width
     * @param iconDrawHeight icon height
     */
    private void drawIconAt(Canvas canvas, Key key, int iconDrawWidth, int iconDrawHeight) {
        // Center horizontally
        int iconOrientX = key.x + (key.width - iconDrawWidth) / 2;
        // Center vertically
        int iconOrientY = key.y + (key.height - iconDrawHeight) / 2;
        // Right
        int iconEndX = key.x + (key.width + iconDrawWidth) / 2;
        // Bottom
        int iconEndY = key.y + (key.height + iconDrawHeight) / 2;

        key.icon.setBounds(iconOrientX, iconOrientY, iconEndX, iconEndY);
        key.icon.draw(canvas);
    }

    public void setDelDrawable(Drawable delDrawable) {
        this.delDrawable = delDrawable;
    }

}
