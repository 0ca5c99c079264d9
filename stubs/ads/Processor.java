// Stand-in for an SDK processor type.
package ads;
public interface Processor {
}
