// Stand-in for an SDK task result.
package ads;
public class PendingResult {
    public final Throwable failure;
    public PendingResult(Throwable f) {
        failure = f;
    }
}
