// Stand-in for an SDK processor factory.
package ads;
public interface ProcessorFactory {
    Processor[] createProcessors();
}
