package holmium.marshalreader;

import android.util.Log;

/**
 * Writes messages and errors to Android's log, which the log page reads back.
 */
class ErrorLog {
    public static void log(String s) {
        Log.i("MarshalReader", s);
    }
    public static void logError(Throwable e, boolean fatal) {
        Log.e("MarshalReader", fatal ? "fatal" : "error", e);
    }
}
