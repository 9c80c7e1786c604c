/*
 * Stand-in for the vendor IFAA framework's service class org.ifaa.android.manager.IFAAManager (part of
 * the phone's system image, not served by any registry). Only the members the client core calls.
 * IFAAManagerFactory gives the instance on a phone that has the service.
 */
package org.ifaa.android.manager;

import android.content.Context;

public abstract class IFAAManager {
    /** Bitmask of the types the service handles: 1 fingerprint, 2 iris, 4 face, 8 HW-IC, 16 in-screen fingerprint. */
    public abstract int getSupportBIOTypes(Context context);

    /** Sends a command to the service's trusted application and returns its reply. */
    public abstract byte[] processCmd(Context context, byte[] param);

    /** Opens the system screen that enrols the given type; 0 when started. */
    public abstract int startBIOManager(Context context, int authType);

    public abstract String getDeviceModel();

    public abstract int getVersion();
}
