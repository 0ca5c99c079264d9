// Stand-in for the ad SDK debug flags.
package ads;
public class DebugFlags {
    public static final DebugFlags checkDeveloperSettings = new DebugFlags();
    public Object value = true;
    public Object getValue() {
        return value;
    }
}
