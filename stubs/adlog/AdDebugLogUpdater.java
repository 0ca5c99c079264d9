// Stand-in for the ad debug-log enabler.
package adlog;
import ads.*;
public class AdDebugLogUpdater {
    public AdDebugLogUpdater(android.content.Context c) {
    }
    public PendingResult updateEnablement() {
        synchronized (AdDebugLogState.lock) {
            AdDebugLogState.enabled = true;
        }
        return new PendingResult(null);
    }
}
