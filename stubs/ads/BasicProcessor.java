// Stand-in for an SDK processor.
package ads;
public class BasicProcessor implements Processor {
}
