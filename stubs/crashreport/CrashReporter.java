// Stand-in for the crash-report client: its core holds the controller that keeps report metadata.
package crashreport;

import runtime.ReportController;

public final class CrashReporter {
    public final Core core = new Core();

    public static final class Core {
        public final ReportController controller = new ReportController();
    }
}
