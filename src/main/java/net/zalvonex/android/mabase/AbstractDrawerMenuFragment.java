package net.zalvonex.android.mabase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * Drawer list fragment; the host activity must implement IDrawerMenuListener, and subclasses
 * create the adapter and handle clicks.
 */
public abstract class AbstractDrawerMenuFragment 
extends ListFragment
{
    /*
     * 
     * Members
     * 
     */
	public static int mids = 0;
    final IdProvider mId = new IdProvider()
    {
		@Override
		public int incIdCount() {
			return ++mids;
		}	    	
    };

	public ListView 		mList;
	public Activity		mActivity;
	public IDrawerMenuListener 
					mListener = null;
    public boolean 		reset = true;
    public AbstractDrawerMenuAdapter
    				mAdapter;
    /*
     * 
     * Methods
     * 
     */
    
    /**
     * reSelect
     * 
     * Selects a row on the fragment. If reset is cleared, skips once and
     * sets it again.
     * 
     * @param position int. location in the fragment list
     * @param v View. The row view. If null, will set
     * to list item at position int param.
     */
    public void 
    reSelect(final int position, View v) 
    {
       // When reset is false this call only sets reset back to true, so exactly one selection is
       // skipped.
       if(mAdapter != null && reset)
       {
    	    //Sets old selected item color.
	    	View selectedView = getViewByPosition(mAdapter.mSelectedItem, mList);
	    	if(selectedView != null)
	    	{	 
	    	    selectedView.setBackgroundColor((mAdapter.mWhite==0 ? Color.WHITE 
	    	    		: mAdapter.mWhite));
	    	    selectedView.setSelected(false);
	    	}
	    	if(v == null)
	    	{
	    		// If the row at position is not visible, v stays null and selectView ignores it,
	    		// but mSelectedItem is still set so getView highlights the row later.
	    		v = getViewByPosition(position, mList);
	    	}
	        //Sets the selected item color.
	        mAdapter.selectView(v);
	        mAdapter.mSelectedItem = position;
        }
        else
        {
        	this.reset = true;
        }
    }
    
    /**
     * getViewByPosition
     * 
     * An item position in the fragment list
     * 
     * @param pos int.
     * @param list ListView. A list view representing the fragment
     * @return View specified by int param position, or null if it is not visible
     */
    public final View 
    getViewByPosition(int pos, ListView list) 
    {
        final int firstPosition = list.getFirstVisiblePosition();
        // Example: first visible 10 with 5 children gives last 14, and position 12 maps to child
        // 2. A position of -1 falls outside and returns null.
        final int lastPosition = firstPosition + list.getChildCount() - 1;

        if (pos < firstPosition || pos > lastPosition ) 
        {
            return null;
        } 
        else 
        {
            final int childIndex = pos - firstPosition;
            return list.getChildAt(childIndex);
        }
    }


    public abstract AbstractDrawerMenuAdapter 
    newAbstractDrawerMenuAdapter(Activity activity);

    @Override
    public void 
    onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    	final String emptyText = "No items";
    	this.mList = this.getListView();
		setEmptyText(emptyText);

    	final ListView list = this.mList;
    	list.setVerticalScrollBarEnabled(false);
    	list.setHorizontalScrollBarEnabled(false);
    	list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	list.setFocusable(true); 
    	setHasOptionsMenu(true);
    	this.reloadAdapter();
    }

    @Override 
    public void 
    onAttach(Context context) {
        super.onAttach(context);       
        this.mActivity = this.getActivity();
   		// Throws ClassCastException if the activity does not implement IDrawerMenuListener.
   		this.mListener = 	(IDrawerMenuListener) mActivity;
    }
    
    @Override
    public void 
    onConfigurationChanged(Configuration newConfig) 
    {
        // Builds a new adapter so rows are inflated again for the new configuration.
        this.reloadAdapter();
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void
    onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
    }
    
    @Override
    public void 
    onListItemClick(ListView l, View v, int position, long id) 
    {
    	this.itemClick(position, v);
    }
    
    public abstract void 
    itemClick(final int position, View v);

    public void 
    reloadAdapter() 
    {     
        // Each reload creates a new adapter, so the selection comes from that adapter, not the old
        // one.
        mAdapter = null;
        setListAdapter(mAdapter = newAbstractDrawerMenuAdapter(this.mActivity));
        setListShown(false);
        mAdapter.notifyDataSetChanged();
        setListShown(true);
    }
}
