/*
 * Whole-file byte reads and writes that report failure as false or null instead of throwing.
 */
package com.zenletra.sdk.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class KeyFileUtil {

    public static boolean exists(String path) {
        // A directory and a missing path both give false.
        return new File(path).isFile();
    }

    public static boolean writeBytes(String path, byte[] data) {
        try {
            File file = new File(path);
            // Creates any missing parent directories, so writing into a new folder succeeds.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
