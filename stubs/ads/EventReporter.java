// Stand-in for an SDK event reporter.
package ads;
public interface EventReporter {
    void logEvent(int code, String message);
    void logException(int code, long value, Throwable t);
}
