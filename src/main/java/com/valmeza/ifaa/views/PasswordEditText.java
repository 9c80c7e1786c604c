/*
 * Limits the field to PASSWORD_LENGTH digits and passes the whole text to an OnInputListener after
 * each edit. PasswordKeyboard appends and deletes the characters, while this field only filters
 * what arrives and reports it.
 */
package com.valmeza.ifaa.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A fixed-length digit PIN field shown as dots. It takes no system keyboard (PasswordKeyboard
 * types into it) and reports each change and the complete PIN at the maximum length.
 */
public class PasswordEditText extends EditText {
    public static final int PASSWORD_LENGTH = 6;

    public interface OnInputListener {
        void onInputComplete(String password);

        void onTextChange(String password);
    }

    private OnInputListener listener;

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The numeric password input type shows the digits as dots.
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Appended text past six characters is filtered out, so a seventh digit is dropped and the
        // length never exceeds PASSWORD_LENGTH.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        // Keeps the system keyboard hidden when the field gains focus.
        setShowSoftInputOnFocus(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no listener set, edits go unreported.
                if (listener == null) {
                    return;
                }
                String password = s.toString();
                listener.onTextChange(password);
                // Exactly six characters: typing the sixth digit reports onTextChange("123456")
                // and then onInputComplete, while deleting back to five reports only the change.
                if (password.length() == PASSWORD_LENGTH) {
                    listener.onInputComplete(password);
                }
            }
        });
    }

    public void setOnInputListener(OnInputListener listener) {
        this.listener = listener;
    }
}
