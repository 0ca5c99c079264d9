// Stand-in for a measurement client; listeners holds Pairs.
package measurementclient;
import java.util.*;
public class MeasurementClient {
    public final List listeners = new ArrayList();
    public final String logTag;
    public final Service service = new Service();
    public MeasurementClient(String tag) {
        logTag = tag;
    }
    public void enqueue(Runnable task) {
        task.run();
    }
    public static class Service {
        public final List<EventListenerWrapper> wrappers = new java.util.concurrent.CopyOnWriteArrayList<>();
        public void registerOnMeasurementEventListener(EventListenerWrapper w) throws android.os.RemoteException {
            wrappers.add(w);
        }
    }
}
