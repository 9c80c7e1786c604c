/*
 * Reads bytes from a content Uri or a file path, and checks whether a Uri can be opened. readUri
 * calls uriExists first, so the Uri is opened twice: once to probe and once to read through a 4 KB
 * buffer. Failures inside the readers are printed and end in a null result rather than being
 * thrown.
 */
package com.valmeza.esdevicefpsdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {
    /**
     * 检查指定路径的文件是否存在
     *
     * @param context      上下文实例，用于获得ContentResolver
     * @param resourcePath uri对象
     * @return 存在返回true
     */
    public static boolean uriExists(Context context, Uri resourcePath) {
        // A null context counts as missing instead of failing on getContentResolver.
        if (context == null) {
            return false;
        }
        //初始化content解析者。
        ContentResolver cr = context.getContentResolver();
        try {
            //r代表可读,用于打开指定路径的文件信息,返回AssetFileDescriptor实例
            AssetFileDescriptor descriptor = cr.openAssetFileDescriptor(resourcePath, "r");
            if (descriptor == null) {
                return false;
            }
            try {
                // A close failure is only printed; the Uri still counts as existing.
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 根据Uri返回文件数据的字节数组
     *
     * @param resourcePath uri对象
     * @param context      上下文实例
     * @return 返回文件数据的字节数组，失败时返回null
     */
    public static byte[] readUri(Uri resourcePath, Context context) {
        byte[] bytes = null;
        //判断文件是否存在
        if (uriExists(context, resourcePath)) {
            // The descriptor is opened again here; if it comes back null this time, the
            // NullPointerException is caught below and null is returned, and try-with-resources
            // closes the stream on every other path.
            try (FileInputStream is = context.getContentResolver().openAssetFileDescriptor(resourcePath, "r").createInputStream()) {
                //读取至流末尾
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, and only the n bytes read each round
                // are copied, e.g. a 10,000-byte file arrives as 4096, 4096 and 1808.
                for (int n; (n = is.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * 根据文件路径读取文件字节数组
     * @param src 文件路径
     * @return 文件字节数组
     */
    public static byte[] readFile(String src) {
        byte[] bytes = null;
        File file = new File(src);
        // A missing path gives null without opening anything; other failures are printed below.
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream fis = new FileInputStream(src);
            // available() is taken as the file size, and one read call fills the array.
            bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

}
