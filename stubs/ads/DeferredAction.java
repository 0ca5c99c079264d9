// Stand-in for an SDK deferred action.
package ads;
public interface DeferredAction {
    void execute();
}
