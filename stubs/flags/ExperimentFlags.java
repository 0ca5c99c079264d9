// Stand-in for an experiment flag, settable.
package flags;
import java.util.Optional;
public class ExperimentFlags {
    public static final Optional<ExperimentFlags> INSTANCE = Optional.of(new ExperimentFlags());
    public boolean value;
    public boolean getValue() {
        return value;
    }
}
