package com.zenletra.sdk.c.a.a;

import android.content.Context;

import org.ifaa.android.manager.IFAAManager;
import org.ifaa.android.manager.IFAAManagerFactory;

/** The vendor IFAA service, or null on a phone without it. */
public class IfaaService {

    public static IFAAManager getManager(Context context) {
        return IFAAManagerFactory.getIFAAManager(context);
    }
}
