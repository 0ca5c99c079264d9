// Stand-in for an SDK notification.
package ads;
public class PendingNotification {
    public interface Listener {
        void deliver(Object payload);
    }
    public final Listener listener;
    public final Object payload;
    public boolean delivered;
    public PendingNotification(Listener l, Object p) {
        listener = l;
        payload = p;
    }
}
