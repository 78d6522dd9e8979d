// Stand-in for the JieLi OTA SDK (a device, not served): the OTA side's log switches.
package com.jieli.jl_bt_ota.util;

import android.content.Context;

public class JL_Log {
    private static boolean log;
    private static boolean saveLogFile;

    public static void setLog(boolean isLog) {
        log = isLog;
    }

    public static void setIsSaveLogFile(Context context, boolean isSave) {
        saveLogFile = isSave;
    }
}
