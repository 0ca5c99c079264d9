// Stand-in for the ad SDK's entry point: there is nothing to set up, so initialization completes at once.
package adsetup;

import adinit.InitListener;

import android.content.Context;

public final class AdSdk {
    public static void initialize(Context context, InitListener listener) {
        listener.onComplete();
    }
}
