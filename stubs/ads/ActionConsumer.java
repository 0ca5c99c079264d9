// Stand-in for an SDK action consumer.
package ads;
public interface ActionConsumer {
    void accept(Object obj);
}
