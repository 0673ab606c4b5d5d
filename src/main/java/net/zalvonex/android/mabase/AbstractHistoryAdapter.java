/*
 * A list adapter base that owns a native history handle, a long. It is built once in the
 * constructor by buildHistory and released by finishHistory when the adapter is finalized. Each
 * row is inflated from history_item once and reuses a holder of two text views. The subclass fills
 * the views from the handle and the position.
 */
package net.zalvonex.android.mabase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class AbstractHistoryAdapter extends BaseAdapter
{
    /*
     * 
     * Members
     * 
     */
	public static class ViewHolder 
	{
		public TextView name;
		public TextView home;
	}

	public final LayoutInflater mInflater;
	public Context mContext;
	/**
	 * The handle is set once for the adapter's whole life and is passed to every setViewText call.
	 */
	public final long mHistory;
	
	/*
	 * 
	 * Methods
	 * 
	 */	
	public AbstractHistoryAdapter(Context context)
	{
		this.mInflater = (LayoutInflater)context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		// buildHistory runs before the subclass constructor body, so it must not rely on the
		// subclass's own fields.
		mHistory = buildHistory();
	}
	
	@Override
	public void finalize() throws Throwable 
	{
		// Release happens only when the collector finalizes the adapter, so the handle can outlive
		// the dialog that showed it.
		finishHistory(mHistory);
		super.finalize();
	}
	
	abstract public long buildHistory();
	
	abstract public void finishHistory(long history);
	
	@Override
	public View getView(int position, View v, ViewGroup parent) 
	{
		ViewHolder holder;
	    if(v == null) 
	    {
	        holder = new ViewHolder();
	        v = mInflater.inflate(R.layout.history_item, parent, false);
       	    holder.name = v.findViewById(R.id.tvTitle);
       	    holder.home = v.findViewById(R.id.tvBible);
	        v.setTag(holder);
	    } 
	    else 
	    {
	    	holder = (ViewHolder)v.getTag();
	    }
		setViewText(mHistory, position, holder.name, holder.home);
	    return v;
	}
	
	abstract public void 
	setViewText(long history, int position, 
			TextView name, TextView home);
}
