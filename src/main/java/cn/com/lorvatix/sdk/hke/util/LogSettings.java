/*
 * Keeps a global log level and writes errors to the Android log, tagged with the source class's
 * simple name, only when the level is at or below ERROR.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.util.Log;

public final class LogSettings {

    private LogSettings() {
    }

    public static final class Logger {
        private static volatile int logLevel = Log.ERROR;

        private Logger() {
        }

        public static void setLogLevel(int level) {
            logLevel = level;
        }

        public static void error(Class<?> source, String message) {
            if (logLevel <= Log.ERROR) {
                Log.e(source.getSimpleName(), message);
            }
        }
    }
}
