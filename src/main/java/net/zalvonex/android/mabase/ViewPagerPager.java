/*
 * ViewPager subclass that adds no behavior of its own. Each listener, lifecycle, state and
 * child-view override only calls the superclass, so it acts exactly like ViewPager. Its two
 * constructors allow creating it in code or inflating it from an XML layout.
 */
package net.zalvonex.android.mabase;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose overrides all forward to the superclass.
 */
public class ViewPagerPager extends ViewPager {

    /**
     * Holds the simple class name, ViewPagerPager.
     */
    public static final String TAG = ViewPagerPager.class.getSimpleName();

    //Add listeners ///////////////////////////////////////////////////////////////////////////////////////

    public void addOnPageChangeListener(OnPageChangeListener listener)
    {
        super.addOnPageChangeListener(listener);
    }

    //Callbacks ///////////////////////////////////////////////////////////////////////////////////////////

    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Restores state from the superclass, including the pager's saved current item.
     */
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Returns the superclass state unchanged, so the current page survives recreation exactly as
     * in ViewPager.
     */
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * Runs after each child is attached, including views the pager adds itself.
     */
    public void onViewAdded(View v) {
        super.onViewAdded(v);

    }

    /**
     * Runs after each child is detached.
     */
    public void onViewRemoved(View v) {
        super.onViewRemoved(v);

    }

    public void removeOnPageChangeListener(OnPageChangeListener listener)
    {
        super.removeOnPageChangeListener(listener);
    }

    public ViewPagerPager(Context context) {
        super(context);
    }

    /**
     * Constructor used when the pager is inflated from XML.
     */
    public ViewPagerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
