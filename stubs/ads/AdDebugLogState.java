// Stand-in for the ad debug-log state.
package ads;
public class AdDebugLogState {
    public static final Object lock = new Object();
    public static boolean enabled;
}
