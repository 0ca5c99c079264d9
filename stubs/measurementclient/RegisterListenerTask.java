// Stand-in for a listener registration task.
package measurementclient;
public class RegisterListenerTask implements Runnable {
    final MeasurementClient client;
    final EventListenerWrapper wrapper;
    public RegisterListenerTask(MeasurementClient c, EventListenerWrapper w) {
        client = c;
        wrapper = w;
    }
    public void run() {
        client.service.wrappers.add(wrapper);
    }
}
