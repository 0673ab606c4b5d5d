/*
 * A list adapter base for a drawer menu with two row kinds, items and separators. The subclass
 * supplies the count, the row type, the id, the name and the text. getView inflates the layout for
 * each type once, caches its text views in a ViewHolder stored as the tag, and reuses that holder
 * on recycled views. It then paints the row at mSelectedItem with the accent colour and resets
 * other item rows to white. A recycled view may still carry an earlier highlight, so the reset is
 * needed. getItem returns the row's name string.
 */
package net.zalvonex.android.mabase;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public abstract class AbstractDrawerMenuAdapter extends BaseAdapter
{
	public static class ViewHolder 
	{
		public TextView textView;
		public TextView detailTextView;
	}
	
	protected static final int TYPE_ITEM 	  = 0;
	protected static final int TYPE_SEPARATOR = 1;
	/**
	 * Reports two view types, so the ListView keeps a separate recycling pool for each and never
	 * hands a separator view to an item row.
	 */
	protected static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	/**
	 * Position of the highlighted row. -1 means none, since no position equals it.
	 */
	public int mSelectedItem = -1;
	public final LayoutInflater mInflater;
	public final int mWhite;
	public final int mAccent;
	
	public AbstractDrawerMenuAdapter(Context context)
	{
		this.mInflater = (LayoutInflater)context.getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		// ContextCompat resolves the colours now. A value of 0, fully transparent, is later
		// replaced by an opaque fallback.
		this.mWhite = ContextCompat.getColor(context, R.color.colorWhite);
		this.mAccent = ContextCompat.getColor(context, R.color.colorListSelected);
	}

	@Override
	public int getViewTypeCount() {
	    return TYPE_MAX_COUNT;
	}
	  
	@Override
	public int getCount() {
	    return getItemsCount();
	}
	  
	@Override
	public Object getItem(int position) {
	    return getName(position);
	}
	  
	@Override
	public long getItemId(int position) {
	    return getId(position);
	}
	  
	@Override
	public int getItemViewType(int position) {
	    return getViewType(position);
	}
	  
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
	    int type = getViewType(position);
	    if (v == null) 
	    {
	        holder = new ViewHolder();
	        // A type other than the two constants leaves v null, and no tag is then set.
	        switch (type) 
	        {
	        case TYPE_ITEM:
	        	v = mInflater.inflate(R.layout.drawer_menu_item, parent, false);
	        	holder.textView = v.findViewById(R.id.text);
	        	holder.detailTextView = v.findViewById(R.id.detailText);
	        	break;
	            
	        case TYPE_SEPARATOR:
	        	v = mInflater.inflate(R.layout.drawer_menu_header, parent, false);
	        	holder.textView = v.findViewById(R.id.textSeparator);
	        	break;
	        }
	        if(v != null)
	        {
	        	v.setTag(holder);
	        }
	    } 
	    else 
	    {
	    	// A recycled view came from this method, so its tag already holds the matching holder.
	    	holder = (ViewHolder)v.getTag();
	    }
	    
	    //Highlighter
	    switch (type) 
	    {
        case TYPE_ITEM:
        	// The selected row gets the accent. Every other item row is reset, because a recycled
        	// view may come from the row that was highlighted before.
        	if (mSelectedItem == position) 
        	{
        	    //If item is selected then highlight row.
        		selectView(v);
        	} 
        	else if(v != null)
        	{    
        	    //Else highlight to default color.
        	    v.setBackgroundColor((this.mWhite==0 ? Color.WHITE 
        	    		: this.mWhite));
        	    v.setSelected(false);
        	}	            
        	break;

        case TYPE_SEPARATOR:
        	break;
	    } 
	    // For separator rows detailTextView stays null, so subclasses must allow a null detail
	    // view.
	    setViewText(position, holder.textView, holder.detailTextView);
	    return v;
	}
	
	public void selectView(View view)
	{
		if(view != null)
		{
			// An accent of 0 falls back to light grey. The row is also marked selected so
			// state-based drawables follow.
			view.setBackgroundColor((this.mAccent==0 ? Color.LTGRAY 
        		: this.mAccent));
			view.setSelected(true);
		}		
	}
	
	public abstract int 
	getItemsCount();
	
	public abstract int 
	getViewType(int position);
	
	public abstract long 
	getId(int position);
	
	public abstract String 
	getName(int position);
	
	public abstract void 
	setViewText(int position, TextView textView, TextView detailTextView);
}
