// Stand-in for a crypto engine factory.
package ads;
import java.security.*;
public interface EngineFactory {
    Object getInstance(String name, Provider provider) throws GeneralSecurityException;
}
