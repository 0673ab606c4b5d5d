package net.zalvonex.android.mabase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Cells of a grid dialog, one label each; the cell at mSelectedItem is highlighted.
 */
public class StringArrayAdapter extends ArrayAdapter<String> {
	/**
	 * -1 means no cell is selected.
	 */
	public int mSelectedItem = -1;

	public StringArrayAdapter(Context context, List<String> labels) {
		super(context, android.R.layout.simple_list_item_1, labels);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.setBackgroundColor(ContextCompat.getColor(getContext(),
				position == mSelectedItem ? R.color.colorListSelected : R.color.colorWhite));
		return view;
	}
}
