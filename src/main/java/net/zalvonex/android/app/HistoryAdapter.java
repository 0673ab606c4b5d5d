/*
 * List adapter for history whose count and items are read from native code through the long handle
 * in mHistory. Item ids are simply the positions, and the native methods that build, fill and
 * finish the history all work with such a handle.
 */
package net.zalvonex.android.app;

import android.content.Context;
import android.widget.TextView;

import net.zalvonex.android.mabase.AbstractHistoryAdapter;

public class HistoryAdapter extends AbstractHistoryAdapter {

	public HistoryAdapter(Context context) {
		super(context);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return this.getItemsCount(mHistory);
	}

	@Override
	public Object getItem(int position) {
		return this.getItemQ(mHistory, position);
	}

	@Override
	public native void setViewText(long h, int index, TextView viewTitle, TextView viewAbbr);
	@Override
	public native long buildHistory();
	@Override
	public native void finishHistory(long h);
	public native String getItemQ(long h, int index);
	public native int getItemsCount(final long h);
}
