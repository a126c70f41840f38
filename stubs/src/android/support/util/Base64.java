// Stand-in for the Base64 that came with DataDroid (android.support.util): hands on to
// android.util.Base64.
package android.support.util;

public final class Base64 {

    public static final int NO_WRAP = android.util.Base64.NO_WRAP;

    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
