// Stand-in for the app services' registry: one instance whose components hold a crash reporter.
package appcore;

import crashreport.CrashReporter;

import java.util.HashMap;
import java.util.Map;

public final class AppRegistry {
    private static AppRegistry instance;
    public final Map<Class<?>, Object> components = new HashMap<>();

    public static synchronized AppRegistry getInstance() {
        if (instance == null) {
            instance = new AppRegistry();
            instance.components.put(CrashReporter.class, new CrashReporter());
        }
        return instance;
    }

    /** This registry is never deleted, so it is always active. */
    public void checkActive() {
    }
}
