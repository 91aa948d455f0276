package holmium.marshalreader;

/**
 * Both methods do nothing, so errors passed here are discarded.
 */
class ErrorLog {
    public static void log(String s) {
    }
    public static void logError(Throwable e, boolean fatal) {
    }
}
