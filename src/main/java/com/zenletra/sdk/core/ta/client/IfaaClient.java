package com.zenletra.sdk.core.ta.client;

import android.content.Context;

import com.zenletra.sdk.core.device.info.DeviceInfoProvider;

public class IfaaClient extends DeviceInfoProvider {

    IfaaClient(Context context) {
        super(context);
    }

    public String getClientId() {
        return getDeviceId();
    }

    /** The client holds no token of its own; the response message carries none. */
    public String getToken() {
        return null;
    }
}
