/*
 * Four static methods pass a tag and message unchanged to the matching android.util.Log level; the
 * private constructor prevents instances.
 */
package ch.bribedex.sphcycling;

/**
 * The app's log: hands each message on to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
