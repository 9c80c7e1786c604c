/*
 * Reads a whole file into memory with Files.readAllBytes, passing any IOException on to the
 * caller.
 */
package cn.com.lorvatix.sdk.hke.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class LogFiles {

    private LogFiles() {
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
