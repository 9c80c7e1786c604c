/* Stand-in for the face liveness SDK's image helper (com.sensetime.senseid.sdk.liveness.silent), which can't be had here. */
package com.sensetime.senseid.sdk.liveness.silent.common.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public final class ImageUtil {
    private ImageUtil() {
    }

    /** Saves the bitmap as a JPEG file, making its folder; false if it can't. */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return false;
        }
    }
}
