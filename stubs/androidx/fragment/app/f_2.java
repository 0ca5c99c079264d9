// Stand-in for the hex formatter that the app's androidx bundle carries; IoPortBus names ports with it.
package androidx.fragment.app;

public final class f_2 {
    public static String g(int port) {
        return Integer.toHexString(port);
    }
}
