/*
 * Holds the timing state handed to each new Emulator: a volatile tick count, construction time,
 * paused time and listeners.
 */
package lt.symelin.a8086simulator;

import emulator.ports.Logger;

import java.util.ArrayList;

public final class ExecutionTimer {
    public static Logger LOG = Logger.getLogger("Scheduler");
    public volatile long ticks = 0;
    public long startTime = System.currentTimeMillis();
    public long pausedTime = 0;
    public ArrayList listeners = new ArrayList<>();

    public ExecutionTimer() {
    }
}
