/*
 * Runs PIN enrollment in a bottom-anchored window. onCreate styles the window, copies the user ID
 * and transaction type from the launching intent into an IFAABaseInfo, then wires one
 * PasswordKeyboard and a listener for each of the two PasswordEditText fields. Completing the
 * first field stores the PIN and moves focus to the second. Completing the second field compares
 * the two entries: a match enrolls through IfaaAuthFlow, a mismatch shows a prompt and clears the
 * second field. Back, the back view and touches outside the window all end as a cancel.
 */
package com.valmeza.ifaa.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.auth.IfaaAuthFlow;
import com.valmeza.ifaa.views.PasswordEditText;
import com.valmeza.ifaa.views.PasswordKeyboard;
import com.zenletra.sdk.auth.AuthManager;
import com.zenletra.sdk.d.StringHelper;

/**
 * Bottom-anchored PIN enrollment dialog. The PIN is typed twice and enrolled only when both
 * entries match. Every exit calls finish() first and then an AuthManager.peekInstance() method on a new thread.
 */
public class PinSettingActivity extends NoTitleActivity {
    private TextView wrongPasswordPrompt;
    private PasswordEditText providedPasswordView, enrolledPasswordView;
    private PasswordKeyboard keyboard;

    /**
     * Holds the first entry, set when the first field completes; the second field's listener
     * compares against it.
     */
    private String providedPassword;
    private IFAABaseInfo baseInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWindow();

        // baseInfo is filled before the listeners are registered, so enrollPin never sees it
        // unset.
        initBaseInfo();

        bindViews();

        bindListeners();
    }

    private void initWindow() {
        Window window = this.getWindow();
        // NOT_TOUCH_MODAL passes touches outside this window to the windows behind it.
        // WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE to this activity, and onTouchEvent
        // turns that into a cancel.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.setContentView(R.layout.activity_pin_setting);
        // Full width and content height; the gravity set below pins the window to the screen
        // bottom.
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialog_open_animation);
        window.setGravity(Gravity.BOTTOM);
    }

    private void initBaseInfo() {
        Intent intent = getIntent();
        baseInfo = new IFAABaseInfo(this);
        baseInfo.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_PIN);
        baseInfo.setUserID(intent.getStringExtra(com.zenletra.sdk.c.d.a.PinExtras.USER_ID));
        baseInfo.setTransactionType(intent.getStringExtra(com.zenletra.sdk.c.d.a.PinExtras.TRANS_TYPE));
    }

    private void bindViews() {
        wrongPasswordPrompt = findViewById(R.id.wrong_password_prompt);
        providedPasswordView = findViewById(R.id.provided_password);
        enrolledPasswordView = findViewById(R.id.enrolled_password);

        // One keyboard serves both fields; a field missing from the layout is simply not attached.
        keyboard = new PasswordKeyboard(this);
        if (null != providedPasswordView) keyboard.attach(providedPasswordView);
        if (null != enrolledPasswordView) keyboard.attach(enrolledPasswordView);
    }

    private void bindListeners() {
        providedPasswordView.setOnInputListener(new PasswordEditText.OnInputListener() {
            boolean promptShown = false;

            @Override
            public void onInputComplete(String password) {
                // Focus moves to the confirmation field, and the stored value is what the second
                // listener checks against.
                enrolledPasswordView.requestFocus();

                providedPassword = password;
            }

            @Override
            public void onTextChange(String password) {
                if (StringHelper.isNotEmpty(password) && promptShown) {
                    wrongPasswordPrompt.setText("");
                    promptShown = false;
                }
            }
        });

        enrolledPasswordView.setOnInputListener(new PasswordEditText.OnInputListener() {
            boolean promptShown = false;

            @Override
            public void onInputComplete(String password) {
                // A match goes to enrollment: true finishes with success, false reports code 101
                // with the enroll-failed string. Example: 1234 then 1234 enrolls, while 1234 then
                // 1243 shows the mismatch prompt.
                if (StringHelper.isEqual(providedPassword, password)) {
                    if (enrollPin(password)) {
                        finishWithSuccess();
                    } else {
                        finishWithResult(101, getResources().getString(R.string.pin_enroll_failed_prompt));
                    }
                } else {
                    promptShown = true;
                    wrongPasswordPrompt.setText(R.string.pin_enroll_incompatible_prompt);

                    // The field empties 400 ms later. An empty change fails the isNotEmpty check
                    // in onTextChange, so the prompt stays until the user types a new digit.
                    clearPasswordDelayed(enrolledPasswordView);
                }
            }

            @Override
            public void onTextChange(String password) {
                // Clears the mismatch prompt only once, on the first non-empty change after it was
                // shown.
                if (StringHelper.isNotEmpty(password) && promptShown) {
                    wrongPasswordPrompt.setText("");
                    promptShown = false;
                }
            }
        });
    }

    /**
     * Converts the PIN to bytes in the platform default charset and hands them to IfaaAuthFlow,
     * built from the baseInfo filled from the intent. The returned boolean decides between success
     * and the 101 failure.
     */
    private boolean enrollPin(String password) {
        IfaaAuthFlow processor = new IfaaAuthFlow(baseInfo);
        return processor.setPassword(password.getBytes(), true);
    }

    /**
     * 清空密码
     */
    private void clearPasswordDelayed(final PasswordEditText passwordView) {
        // A no-argument Handler binds to the calling thread's looper, here the UI thread, so the
        // text is cleared on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordView.setText("");
            }
        }, 400);
    }

    /**
     * Handle the logic to windowBack
     *
     * @param v:Back view control
     */
    public void windowBack(View v) {
        // Routes to onBackPressed, so this view reports the same cancel as the back key.
        this.onBackPressed();
    }

    /**
     * Judge whether to go back
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Only outside touches cancel. They are consumed and go no further; every other event
        // falls through to the default handling.
        if (MotionEvent.ACTION_OUTSIDE == action) {
            this.onBackPressed();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, because finishWithResult closes the activity itself
        // and reports code 102.
        finishWithResult(102, "Operation cancel.");
    }

    private void finishWithSuccess() {
        finish();

        // The register completion runs off the UI thread after finish() has been requested.
        new Thread() {
            @Override
            public void run() {
                AuthManager.peekInstance().finishRegister();
            }
        }.start();
    }

    private void finishWithResult(final int errorCode, final String errorMessage) {
        finish();

        // The error report runs on its own thread, so the caller's handler is not run on the UI
        // thread.
        new Thread() {
            @Override
            public void run() {
                AuthManager.peekInstance().reportError(errorCode, errorMessage);
            }
        }.start();
    }

}
