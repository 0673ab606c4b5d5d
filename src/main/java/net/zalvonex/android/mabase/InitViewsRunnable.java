/*
 * Builds the pager's first two pages, then selects page 1 in both the fragment and the pager.
 */
package net.zalvonex.android.mabase;

public final class InitViewsRunnable implements Runnable {
    public final AbstractViewPagerFragment fragment;

    @Override
    public final void run() {
        fragment.mPagerAdapter.addView(fragment.addView(2));
        // Inserting at position 0 puts page 1 ahead of page 2, which was appended just before.
        fragment.mPagerAdapter.addView(fragment.addView(1),0);
        fragment.mActivePage = 1;
        fragment.mPager.setCurrentItem(1);
    }

    public InitViewsRunnable(AbstractViewPagerFragment fragment) {
        this.fragment = fragment;
    }
}
