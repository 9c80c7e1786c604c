/* Stand-in for the face liveness SDK's file helper (com.sensetime.senseid.sdk.liveness.silent), which can't be had here. */
package com.sensetime.senseid.sdk.liveness.silent.common.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
    private FileUtil() {
    }

    /** Copies an asset to a file; false if it can't. */
    public static boolean copyAssetsToFile(Context context, String asset, String dest) {
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
