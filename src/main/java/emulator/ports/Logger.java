package emulator.ports;

import java.io.PrintStream;
import java.util.HashMap;

/**
 * One shared instance per name comes from getLogger; all output goes to the shared out stream.
 */
public final class Logger {
    public static final String[] LEVEL_NAMES;
    public static PrintStream out = System.err;
    public static HashMap instances = new HashMap();
    public final String name;

    static {
        String[] strArr = new String[6];
        strArr[0] = "?";
        strArr[1] = "DEBUG";
        strArr[2] = "INFO";
        strArr[3] = "WARN";
        strArr[4] = "ERROR";
        strArr[5] = "FATAL";
        LEVEL_NAMES = strArr;
    }

    public Logger(String name) {
        this.name = name;
    }

    /**
     * Level indexes LEVEL_NAMES, so it must be 0..5 or the lookup throws. The stack trace follows
     * the message line on the same stream.
     */
    public static synchronized void log(String name, int level, String message, Throwable t) {
        synchronized (Logger.class) {
            StringBuffer b = new StringBuffer(256);
            String[] strArr = LEVEL_NAMES;
            StringBuffer append = b.append(strArr[level]).append('\t').append(name).append('\t').append(message);
            PrintStream printStream = out;
            printStream.println(append.toString());
            if (t != null) {
                t.printStackTrace(printStream);
            }
        }
    }

    /**
     * Lookup and insert happen under the class lock, so a name never gets two instances.
     */
    public static synchronized Logger getLogger(String name) {
        Logger logger;
        synchronized (Logger.class) {
            logger = (Logger) instances.get(name);
            if (logger == null) {
                logger = new Logger(name);
                instances.put(name, logger);
            }
        }
        return logger;
    }

    /**
     * Ignores the instance: DEBUG (1) is off, everything from INFO (2) up is on.
     */
    public final boolean isEnabled(int level) {
        return level >= 2;
    }
}
