// Stand-in for an SDK result tracker.
package ads;
public class ResultTracker {
    public static void track(PendingResult r, String name) {
        if (r.failure != null) AdLog.warn(name + " failed", r.failure);
    }
}
