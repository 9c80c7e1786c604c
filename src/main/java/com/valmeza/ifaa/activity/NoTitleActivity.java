/*
 * Removes the window title bar in onCreate, after super.onCreate and before any subclass sets
 * content, as requestWindowFeature requires.
 */
package com.valmeza.ifaa.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class NoTitleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        disableTitleBar();
    }

    private void disableTitleBar() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
