// Stand-in for an SDK consumer.
package ads;
public interface ObjectConsumer {
    void accept(Object obj);
}
