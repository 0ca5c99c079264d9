// Stand-in for an event-logging task.
package measurementclient;
import android.os.Bundle;
public class LogEventTask implements Runnable {
    final MeasurementClient client;
    final String source, name;
    final Bundle bundle;
    public LogEventTask(MeasurementClient c, String s, String n, Bundle b) {
        client = c;
        source = s;
        name = n;
        bundle = b;
    }
    public void run() {
        for (EventListenerWrapper w : client.service.wrappers)
            w.listener.onEvent(source, name, bundle, System.currentTimeMillis());
    }
}
