// Stand-in for the crash-report controller: it keeps the user identifier that later reports would carry.
package runtime;

import android.content.Context;

public final class ReportController {
    public Context context;
    public final UserMetadata userMetadata = new UserMetadata();

    public static final class UserMetadata {
        public String identifier;

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
    }
}
