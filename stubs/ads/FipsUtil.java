// Stand-in for a FIPS helper; setting off by default.
package ads;
import java.util.logging.Logger;
public class FipsUtil {
    public static final Logger logger = Logger.getLogger("FipsUtil");
    public static boolean fipsRequired;
    public static boolean isFipsRequired() {
        return fipsRequired;
    }
}
