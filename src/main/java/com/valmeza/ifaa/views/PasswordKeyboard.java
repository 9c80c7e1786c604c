/*
 * Routes key presses from the on-screen number keyboard to one PasswordEditText at a time. That is
 * the first field attached, and after that whichever attached field gains focus. Only the digit
 * keys and the delete key change the text.
 */
package com.valmeza.ifaa.views;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;

import com.valmeza.ifaa.R;

/**
 * The numeric keyboard of the PIN screens: the layout's CustomKeyboardView, typing into whichever
 * attached PasswordEditText has the focus (-5 deletes, -10 is the blank key).
 */
public class PasswordKeyboard implements KeyboardView.OnKeyboardActionListener {
    private final CustomKeyboardView keyboardView;
    private PasswordEditText target;

    public PasswordKeyboard(Activity activity) {
        // Construct this after setContentView, because the keyboard view is looked up in the
        // activity's current layout.
        keyboardView = activity.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboard(new Keyboard(activity, R.xml.number_keyboard));
        keyboardView.setPreviewEnabled(false);
        // This object receives every key event, and key preview popups are turned off.
        keyboardView.setOnKeyboardActionListener(this);
    }

    public void attach(final PasswordEditText editText) {
        // Only the first attached field becomes the target and takes focus at once.
        if (target == null) {
            target = editText;
            editText.requestFocus();
        }
        // This replaces any focus listener the field already had.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    target = editText;
                }
            }
        });
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Keys pressed before any field is attached are ignored.
        if (target == null) {
            return;
        }
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            int length = target.getText().length();
            // Delete on an empty field does nothing.
            if (length > 0) {
                target.getText().delete(length - 1, length);
            }
        } else if (primaryCode >= '0' && primaryCode <= '9') {
            // Digit keys carry their character codes, so code 55 appends '7'. Any other code, such
            // as -10, falls through and is ignored.
            target.getText().append((char) primaryCode);
        }
    }

    /**
     * Press, text and swipe events are not used.
     */
    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
