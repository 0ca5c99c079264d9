// Stand-in for a service flag, settable.
package flags;
import java.util.Optional;
public class ServiceFlags {
    public static final Optional<ServiceFlags> INSTANCE = Optional.of(new ServiceFlags());
    public boolean flagValue;
    public boolean getFlagValue() {
        return flagValue;
    }
}
