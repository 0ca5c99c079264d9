// Stand-in for a listener wrapper.
package measurementclient;
public class EventListenerWrapper {
    public final events.MeasurementEventListener listener;
    public EventListenerWrapper(events.MeasurementEventListener l) {
        listener = l;
    }
}
