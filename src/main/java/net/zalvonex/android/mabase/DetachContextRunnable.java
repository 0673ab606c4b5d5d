/*
 * When run, casts the held view to IAbstractWebViewController and calls detachContext, so the view
 * must implement that interface.
 */
package net.zalvonex.android.mabase;

import android.view.View;

public final class DetachContextRunnable implements Runnable {

    public final View view;

    @Override
    public final void run() {
        ((IAbstractWebViewController)view).detachContext();
    }

    public DetachContextRunnable(View view) {
        this.view = view;
    }
}
