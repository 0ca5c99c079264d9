/*
 * Forwards event logging and listener registration to a MeasurementClient. logEvent queues a
 * LogEventTask on the client. registerListener records the listener, paired with a new
 * EventListenerWrapper, in the client's shared listeners list, and does this under that list's
 * lock. It then tries to register the wrapper directly with the client's service. It falls back to
 * a queued RegisterListenerTask when there is no service or the direct call throws.
 */
package app.measurement.bridge;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.NetworkOnMainThreadException;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import events.MeasurementEventListener;

import measurementclient.EventListenerWrapper;
import measurementclient.LogEventTask;
import measurementclient.MeasurementClient;
import measurementclient.RegisterListenerTask;

public final class MeasurementBridge {
    public final MeasurementClient measurement;
    public interface OnEventListener extends MeasurementEventListener {}
    public MeasurementBridge(MeasurementClient client) {
        this.measurement = client;
    }
    public final void logEvent(String source, String eventName, Bundle bundle) {
                     MeasurementClient client = this.measurement;
                     // getClass() is used only as a null check: a bridge built with a null client
                     // fails here with NullPointerException before anything is queued.
                     client.getClass();
                     client.enqueue(new LogEventTask(client, source, eventName, bundle));
    }
    public final void registerListener(OnEventListener onEventListener) {
        EventListenerWrapper wrapper;
        MeasurementClient measurement = this.measurement;
        measurement.getClass();
        // The duplicate scan and the add share one lock, so two threads registering the same
        // listener cannot both add it. Duplicates are found with equals against each pair's first
        // element, and a repeat registration only logs a warning.
        synchronized(measurement.listeners) {
            int i = 0;
            while(i < measurement.listeners.size()) {
                if(onEventListener.equals(((Pair) measurement.listeners.get(i)).first)) {
                    Log.w(measurement.logTag, "OnEventListener already registered.");
                    return;
                } else {
                    ++i;
                }
            }
                wrapper = new EventListenerWrapper(onEventListener);
                measurement.listeners.add(new Pair(onEventListener, wrapper));
        }
        // A null service means the direct path is skipped. Any of the caught exceptions also ends
        // the direct attempt, and both cases reach the queued task below.
        if(measurement.service != null) {
            try {
                measurement.service.registerOnMeasurementEventListener(wrapper);
                return;
            }
            catch(BadParcelableException | NullPointerException | IllegalArgumentException | IllegalStateException | SecurityException | UnsupportedOperationException | RemoteException | NetworkOnMainThreadException ex) {
                Log.w(measurement.logTag, "Failed to register event listener on calling thread. Trying again on the dynamite thread.");

            }
        }
        // fall back to registering on the background thread
        measurement.enqueue(new RegisterListenerTask(measurement, wrapper));
    }
}
