/*
 * Formats the current local time to the millisecond with a fresh formatter per call, since
 * SimpleDateFormat is not thread-safe.
 */
package com.valmeza.core.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
