/*
 * Creates the page at index 0 and makes it the fragment's active controller, adds it to the pager
 * adapter and calls finishTransition(false). It then posts the caller's runnable to the main
 * handler, so that runnable runs only after this setup.
 */
package net.zalvonex.android.mabase;

public final class AddFirstViewRunnable implements Runnable {

    public final AbstractViewPagerFragment fragment;
    public final Runnable runnable;

    @Override
    public final void run() {
        // The cast assumes addView returns an AbstractWebViewController; any other type throws
        // ClassCastException.
        AbstractWebViewController controller = (AbstractWebViewController) fragment.addView(0);
        fragment.mActiveView = controller;
        fragment.mPagerAdapter.addView(controller);
        fragment.finishTransition(false);
        fragment.mainHandler.post(runnable);
    }

    public AddFirstViewRunnable(AbstractViewPagerFragment fragment, Runnable runnable) {
        this.fragment = fragment;
        this.runnable = runnable;
    }
}
