/*
 * Every message goes to the Android log under one tag, at info, debug or warning level. Only log
 * with toFile set, and logError, also append a timestamped line to the app's log file.
 */
package com.priletia.vmssupervisor;

import android.util.Log;

import java.io.FileWriter;

/**
 * Writes to Android's log and, when asked, appends the line to the app's log file.
 */
public class Logger {
    private static final String TAG = "VMS";

    public static void log(String text, boolean toFile) {
        Log.i(TAG, text);
        // Without a log file path, the text reaches only the Android log.
        if (toFile && PubFun.IsNull(PubVar.AppSettings.AppLogFilePath).length() > 0) {
            try {
                // The file is opened in append mode and closed on each call.
                FileWriter writer = new FileWriter(PubVar.AppSettings.AppLogFilePath, true);
                writer.write(PubFun.GetCurrentDateTime() + " " + text + "\n");
                writer.close();
            } catch (Exception ex) {
                // A failed write is reported only to the Android log and never thrown to the
                // caller.
                Log.e(TAG, "Log file not written: " + ex.toString());
            }
        }
    }

    public static void Console(String text) {
        Log.d(TAG, text);
    }

    public static void logAlert(String text) {
        Log.w(TAG, text);
    }

    public static void logError(String text, Exception error) {
        log(text + " " + error.toString(), true);
    }
}
