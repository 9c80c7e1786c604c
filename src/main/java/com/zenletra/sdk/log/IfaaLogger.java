/*
 * Routes SDK log calls to MyLog: log and logInfo go to info, and logError goes to error.
 */
package com.zenletra.sdk.log;

import com.valmeza.core.utils.MyLog;

public class IfaaLogger {

    public static void log(String message) {
        MyLog.info(message);
    }

    public static void log(String tag, String message) {
        MyLog.info(tag + ": " + message);
    }

    public static void logInfo(String message) {
        MyLog.info(message);
    }

    public static void logError(String message) {
        MyLog.error(message);
    }

    /**
     * Logs only the exception's toString, its class and message, with no stack trace.
     */
    public static void logError(Exception e) {
        MyLog.error(String.valueOf(e));
    }
}
