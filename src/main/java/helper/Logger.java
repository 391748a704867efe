/*
 * Sends debug messages to Android's log, tagged Printer unless another tag is given.
 */
package helper;

import android.util.Log;

public class Logger {

    public static final String TAG = "Printer";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
