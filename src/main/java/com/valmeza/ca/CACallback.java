/*
 * Listener through which the CA tasks hand their CAResult back to the caller.
 */
package com.valmeza.ca;

import com.valmeza.ca.bean.CAResult;

public interface CACallback {
    void onResult(CAResult caResult);
}
