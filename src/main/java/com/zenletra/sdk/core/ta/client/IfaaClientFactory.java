/*
 * Builds a fresh IfaaClient on each call; no instance is cached.
 */
package com.zenletra.sdk.core.ta.client;

import android.content.Context;

public class IfaaClientFactory {

    public static IfaaClient getClient(Context context) {
        return new IfaaClient(context);
    }
}
