// Stand-in for the JieLi RCSP SDK (a device, not served): the SDK's log, to logcat and, if asked, to a file.
package com.jieli.bluetooth.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class JL_Log {
    private static boolean log;
    private static File file;

    public static void configureLog(Context context, boolean isLog, boolean isSaveFile) {
        log = isLog;
        file = isSaveFile ? new File(context.getFilesDir(), "jl_log.txt") : null;
    }

    public static void d(String tag, String method, String message) {
        write(Log.DEBUG, tag, method + ": " + message);
    }

    public static void e(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    private static synchronized void write(int priority, String tag, String message) {
        if (!log) {
            return;
        }
        Log.println(priority, tag, message);
        if (file != null) {
            try (FileWriter out = new FileWriter(file, true)) {
                out.write(tag + ": " + message + "\n");
            } catch (IOException ignored) {
                // the log is best effort
            }
        }
    }
}
