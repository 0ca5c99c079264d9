// Stand-in for the ad SDK logger.
package ads;
import android.util.Log;
public class AdLog {
    public static void warn(String msg, Throwable t) {
        Log.w("Ads", msg, t);
    }
    public static void debug(String msg) {
        Log.d("Ads", msg);
    }
}
