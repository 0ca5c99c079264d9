/*
 * A minimal named logger with a process-wide cache and one shared output stream. getLogger hands
 * back one instance per name. log writes level, name and message separated by tabs, plus any stack
 * trace, to out.
 */
package emulator.ports;

import java.io.PrintStream;
import java.util.HashMap;

public final class Logger {
    public static final String[] LEVEL_NAMES = {"?", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    public static PrintStream out = System.err;
    /**
     * Both static methods are synchronized on the class, so cache updates and printed lines from
     * different threads do not interleave.
     */
    public static HashMap instances = new HashMap();
    public final String name;

    public Logger(String name) {
        this.name = name;
    }

    public static synchronized void log(String name, int level, String message, Throwable t) {
        StringBuffer b = new StringBuffer(256);
        // level indexes LEVEL_NAMES, so it must be 0 to 5.
        b.append(LEVEL_NAMES[level]).append('\t').append(name).append('\t').append(message);
        // out is read once, so the message and the stack trace go to the same stream.
        PrintStream printStream = out;
        printStream.println(b.toString());
        if (t != null) {
            t.printStackTrace(printStream);
        }
    }

    public static synchronized Logger getLogger(String name) {
        Logger logger = (Logger) instances.get(name);
        if (logger == null) {
            logger = new Logger(name);
            instances.put(name, logger);
        }
        return logger;
    }

    /**
     * The instance is ignored: levels 2 (INFO) and above pass, so DEBUG at 1 is never enabled.
     */
    public final boolean isEnabled(int level) {
        return level >= 2;
    }
}
