package com.zenletra.sdk.core.device.info;

import android.content.Context;

/** The client's handle on the vendor IFAA service's trusted application. */
public class DeviceInfoProvider {
    private final Context context;

    protected DeviceInfoProvider(Context context) {
        this.context = context;
    }

    public static DeviceInfoProvider of(Context context) {
        return new DeviceInfoProvider(context);
    }

    /** The vendor service is there to ask. */
    public boolean isEnabled() {
        return com.zenletra.sdk.c.a.a.IfaaService.getManager(context) != null;
    }

    /** The id the client is known by to the trusted application. */
    public String getDeviceId() {
        return context.getPackageName();
    }
}
