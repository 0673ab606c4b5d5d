/*
 * Serves pages to a pager from a list of views that callers fill. addView inserts into views and
 * notifies the pager, and getCount and getItemPosition read that same list. instantiateItem
 * attaches a listed view to the container after the subclass's initView. destroyItem runs the
 * subclass's destroyView and then detaches the view. Per-page parcelable state lives in detached,
 * which saveState writes out and restoreState reads back.
 */
package net.zalvonex.android.mabase;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class AbstractViewPagerAdapter extends PagerAdapter {
    public final String TAG = AbstractViewPagerAdapter.class.getSimpleName();
    public SparseArray<SparseArray<Parcelable>> detached = new SparseArray();
    public final ArrayList<View> views = new ArrayList<View>();
    public ViewGroup parent;

    @Override
    public int getItemPosition(Object object){
        // A view missing from the list yields POSITION_NONE, so the pager drops that page.
        // Otherwise the view's current index is returned, so a view at 0 reports 1 after another
        // view is inserted at 0.
        int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    public int addView(View view) {
        return addView(view, views.size());
    }

    public int addView(View view, int position) {
        // ArrayList.add throws unless position lies between 0 and the current size.
        views.add(position, view);
        notifyDataSetChanged();
        return position;
    }

    public View getView(int position){
        return views.get(position);
    }

    @NonNull
    @Override
public Object instantiateItem(@NonNull final ViewGroup container, int position) {
        View view = views.get(position);
        // If page 2 is not yet a child of the container, indexOfChild returns -1 and differs from
        // 2, so the view is initialised and appended.
        if(container.indexOfChild(view) != position) {
            initView(view);
            // rebind
            container.addView(view);
        }
        return (view);
    }

    @Override
    public void destroyItem(@NonNull final ViewGroup container, int position, @NonNull Object object) {
        View view = (View)object;
        // The subclass hook runs while the view is still attached to the container.
        destroyView(container, position, view);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    public abstract View createView(final ViewGroup container);

    public void destroyView(final ViewGroup container, int position, View view) {}

    public abstract void initView(View view);

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Saved state is applied only before any view has been added. Otherwise it is ignored and
        // a refresh is requested.
        if(state != null && views.size() == 0) {
            SavedState sv = (SavedState) state;
            this.detached = sv.detached;
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public Parcelable saveState() {
        // Only detached is saved, not the views themselves.
        return new SavedState(detached);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
    }

}
