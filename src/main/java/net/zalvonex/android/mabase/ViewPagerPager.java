package net.zalvonex.android.mabase;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose overrides all forward to the superclass, except listener removal.
 */
public class ViewPagerPager extends ViewPager {

    public static final String TAG = ViewPagerPager.class.getSimpleName();

    //Add listeners ///////////////////////////////////////////////////////////////////////////////////////

    public void addOnPageChangeListener(OnPageChangeListener listener)
    {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        super.addOnPageChangeListener(listener);
    }

    //Callbacks ///////////////////////////////////////////////////////////////////////////////////////////

    public void onAttachedToWindow() {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onDetachedFromWindow();
    }

    public void onFinishInflate() {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onFinishInflate();
    }

    public void onRestoreInstanceState(Parcelable state) {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onRestoreInstanceState(state);
    }

    public Parcelable onSaveInstanceState() {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        // The superclass state is returned unchanged, so the pager restores its own saved state.
        return super.onSaveInstanceState();
    }

    public void onViewAdded(View v) {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onViewAdded(v);

    }

    public void onViewRemoved(View v) {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onViewRemoved(v);

    }

    public void removeOnPageChangeListener(OnPageChangeListener listener)
    {
        String.format("%s", Thread.currentThread().getStackTrace()[2].getMethodName());
                super.removeOnPageChangeListener(listener);
    }

    public ViewPagerPager(Context context) {
        super(context);
    }

    public ViewPagerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
