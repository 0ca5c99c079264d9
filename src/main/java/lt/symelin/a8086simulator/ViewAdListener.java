/*
 * Ad SDK initialization callback for View; onComplete deliberately does nothing.
 */
package lt.symelin.a8086simulator;

import adinit.InitListener;

public final class ViewAdListener implements InitListener {

    public ViewAdListener() {
    }

    @Override
    public final void onComplete() {

    }

}
