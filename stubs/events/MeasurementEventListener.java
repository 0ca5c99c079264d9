// Stand-in for a measurement listener.
package events;
public interface MeasurementEventListener {
    void onEvent(String source, String name, android.os.Bundle params, long timestampMillis);
}
