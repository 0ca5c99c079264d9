/*
 * Ad SDK initialization callback for MainActivity; onComplete deliberately does nothing.
 */
package lt.symelin.a8086simulator;

import adinit.InitListener;

public final class MainAdListener implements InitListener {

    public MainAdListener() {

    }

    @Override
    public final void onComplete() {
    }
}
