// Stand-in for config flags, settable.
package flags;
import java.util.Optional;
public class ConfigFlags {
    public static final Optional<ConfigFlags> INSTANCE = Optional.of(new ConfigFlags());
    public boolean configValue;
    public long numericValue;
    public boolean getConfigValue() {
        return configValue;
    }
    public long getNumericValue() {
        return numericValue;
    }
}
