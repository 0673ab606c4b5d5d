/*
 * Rebuilds the pager's children from the adapter's view list. It first removes each listed view
 * from the ViewPager, then adds them back in list order and reinitializes each through the
 * adapter. Finally it reselects the fragment's active page.
 */
package net.zalvonex.android.mabase;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class RefreshViewsRunnable implements Runnable {
    public final AbstractViewPagerFragment fragment;

    @Override
    public final void run() {
        AbstractViewPagerAdapter mPagerAdapter = fragment.mPagerAdapter;
        ViewPager mPager = fragment.mPager;

        {
            int size = mPagerAdapter.views.size();
            for (int i = 0; i < size; i++) {
                mPager.removeView(mPagerAdapter.views.get(i));
            }

            size = mPagerAdapter.views.size();
            for (int i = 0; i < size; i++) {
                View v = mPagerAdapter.views.get(i);
                // Adding at index i keeps the pager's child order the same as the adapter's list
                // order.
                mPager.addView(v, i);
                mPagerAdapter.initView(v);
            }
        }
        // Reapplies the fragment's stored page after the children were rebuilt.
        fragment.mPager.setCurrentItem(fragment.mActivePage);
    }

    public RefreshViewsRunnable(AbstractViewPagerFragment fragment) {
        this.fragment = fragment;
    }
}
