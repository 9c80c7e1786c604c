/*
 * Shows a PIN pad anchored to the bottom of the screen and checks each complete entry against
 * AuthProcessor. A wrong PIN decrements remainingAttempts, shakes a retry prompt and clears the
 * field after 400 ms. Running out of attempts reports error 103, while back, an outside touch or
 * windowBack reports 102. Results go out after finish on a new thread.
 */
package com.valmeza.ifaa.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.auth.AuthProcessor;
import com.valmeza.ifaa.views.PasswordEditText;
import com.valmeza.ifaa.views.PasswordKeyboard;
import com.zenletra.sdk.auth.AuthManager;
import com.zenletra.sdk.d.StringHelper;

/**
 * Bottom-anchored PIN dialog. Success and error results are reported through AuthManager.peekInstance() on a new thread
 * after finish.
 */
public class PinAuthActivity extends Activity {
    private PasswordEditText passwordInput;
    private TextView wrongPasswordPrompt;
    private PasswordKeyboard keyboard;

    /**
     * Initialised from IFAAManager.getAuthNumber() when the instance is constructed, so each
     * dialog starts with a full set of attempts.
     */
    private int remainingAttempts = IFAAManager.getAuthNumber();

    private IFAABaseInfo baseInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initWindow sets the content view, so it must run before initViews looks views up, and
        // initViews must run before bindPasswordListener uses passwordInput.
        initWindow();
        initAuthInfo();
        initViews();
        bindPasswordListener();
    }

    private void initAuthInfo(){
        Intent intent=getIntent();
        // A fresh IFAABaseInfo typed as PIN, carrying the user ID and transaction type from the
        // launch intent; every verification uses it.
        this.baseInfo=new IFAABaseInfo(this);
        this.baseInfo.setAuthType(IFAAAuthTypeEnum.AUTHTYPE_PIN);
        this.baseInfo.setUserID(intent.getStringExtra(com.zenletra.sdk.c.d.a.PinExtras.USER_ID));
        this.baseInfo.setTransactionType(intent.getStringExtra(com.zenletra.sdk.c.d.a.PinExtras.TRANS_TYPE));
    }
    /**
     * 初始化窗口
     */

    private void initWindow() {

        Window window = getWindow();
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window pass to windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH still sends them here as ACTION_OUTSIDE, which onTouchEvent
        // treats as back.
        int flag = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setFlags(flag,flag);
        flag = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        window.setFlags(flag,flag);
        window.setContentView(R.layout.activity_pin_auth);
        // Full width, content height, placed at the bottom with the dialog_open_animation style.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.dialog_open_animation);
        window.setGravity(Gravity.BOTTOM);
    }

    private void initViews() {
        wrongPasswordPrompt = findViewById(R.id.wrong_password_prompt);

        passwordInput = findViewById(R.id.verify_password);
        keyboard = new PasswordKeyboard(this);
        if (passwordInput != null) {
            keyboard.attach(passwordInput);
        }
    }

    private void bindPasswordListener(){
        passwordInput.setOnInputListener(new PasswordEditText.OnInputListener() {
            // The error prompt is cleared once, on the first change after a wrong attempt for
            // which StringHelper.isNotEmpty(password) returns true.
            boolean wrongAttempt = false;
            @Override
            public void onInputComplete(String password) {
                if (verifyPassword(password)) {
                    finishWithSuccess();
                } else {
                    // Example: if getAuthNumber() returns 3, two wrong PINs leave 2 and then 1
                    // attempt shown in the prompt, and the third reaches 0, which ends the dialog
                    // with error 103.
                    remainingAttempts--;
                    if (remainingAttempts < 1) {
                        String message = PinAuthActivity.this.getResources().getString(R.string.pin_verify_failed_prompt);
                        finishWithError(103, message);
                    } else {
                    	wrongPasswordPrompt.setText(String.format(getResources().getString(R.string.pin_verify_retry_prompt), remainingAttempts));
                    	shakeView(wrongPasswordPrompt);
                    	wrongAttempt = true;
                        // The flag makes the next non-empty change clear the prompt; the field is
                        // emptied 400 ms later.
                        clearPasswordDelayed(passwordInput);
                    }
                }
            }
            @Override
            public void onTextChange(String password) {
                if(StringHelper.isNotEmpty(password)){
                    if(wrongAttempt){
                        wrongPasswordPrompt.setText("");
                        wrongAttempt = false;
                    }
                    
                }
            }

        });
    }
    private void clearPasswordDelayed(final PasswordEditText passwordEditText) {
        // new Handler() is bound to the calling thread's Looper. The 400 ms delay leaves the wrong
        // entry visible briefly before it is cleared.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordEditText.setText("");
            }
        }, 400);
    }

    private void shakeView(View v) {
    	Animation shakeAnimation=AnimationUtils.loadAnimation(this, R.anim.wrong_prompt_animation);
    	v.startAnimation(shakeAnimation);
    }

    public void windowBack(View v) {
        onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE is delivered because initWindow set FLAG_WATCH_OUTSIDE_TOUCH; a touch
        // outside cancels like the back key.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            onBackPressed();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back, outside touches and windowBack all end here with error code 102, without calling
        // super.
        finishWithError(102, "Operation cancel.");
    }

    private boolean verifyPassword(String userInput) {
        // A new AuthProcessor is built for each attempt from the shared baseInfo; the PIN is
        // converted with getBytes() in the platform default charset.
        return new AuthProcessor(this.baseInfo).verifyPassword(userInput.getBytes());
    }

    private void finishWithSuccess() {
        // The activity is finished first, and finishAuthenticate then runs on a separate thread,
        // off the UI thread.
        this.finish();
        new Thread() {
            @Override
            public void run() {
                AuthManager.peekInstance().finishAuthenticate();
            }
        }.start();
    }

    private void finishWithError(final int errorCode, final String errorDescribe) {
        // Same order as the success path: finish, then report the code and message on a separate
        // thread.
        this.finish();
        new Thread() {
            @Override
            public void run() {
                AuthManager.peekInstance().reportError(errorCode, errorDescribe);
            }
        }.start();
    }
}
