/*
 * Supplies the concrete pager fragment: each page view is inflated from the web_view_controller
 * layout, and the search action view in the options menu is kept from taking focus. Query changes,
 * reloads and state saving are declared as native methods. Reload and save work on a native
 * context pointer, which the caller must supply.
 */
package net.zalvonex.android.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import net.zalvonex.android.R;
import net.zalvonex.android.mabase.AbstractViewPagerFragment;

public class ViewPagerFragment extends AbstractViewPagerFragment
{
	public static final String TAG = ViewPagerFragment.class
			.getSimpleName();
	
	/**
	 * Static native entry that takes a query and a path and returns an int status. Because it is
	 * static, no fragment instance is needed to call it.
	 */
	public static native int setQuery(String query, String path);
	
	@Override
	public View createPagerView(Context context, ViewGroup container) 
	{
		// attachToRoot is false, so the inflated view is returned unattached and the pager adds it
		// to the container itself.
		return LayoutInflater.from(context).inflate(
				R.layout.web_view_controller,
				container, 
				false);		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		MenuItem item = menu.findItem(R.id.search);
		// findItem returns null when the inflated menu has no search entry, and mSearchView is
		// then left unchanged.
		if (item != null)
		{
			mSearchView = (SearchView) item.getActionView();
			mSearchView.setFocusable(false);  
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	
	@Override
	public View onCreateView(			
			LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
		// Adds nothing to the base view creation.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return(view);
	
	}
	
	@Override
	public native void reloadChanged(long contextPtr);
	@Override
	public native void saveState(long contextPtr, boolean noSaveStateFlag);
}
