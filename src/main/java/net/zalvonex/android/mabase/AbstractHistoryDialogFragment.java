/*
 * Shows the history list in an AlertDialog. The list uses a new HistoryAdapter for each dialog
 * created. onAttach stores the activity and context and requires the activity to implement
 * IHistoryMenuListener. A tapped row closes the dialog and then passes the row's item, as a
 * string, to the listener. The cancel button only closes the dialog.
 */
package net.zalvonex.android.mabase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.zalvonex.android.app.HistoryAdapter;

abstract public class AbstractHistoryDialogFragment extends DialogFragment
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

	public Activity
	mActivity;

	public Context
	mContext;

	public ListView
	listView;

	
	public IHistoryMenuListener
	mListener;

	public AbstractHistoryAdapter 
	mAdapter = null;

	/*
	 * 
	 * Methods
	 * 
	 */
	public AbstractHistoryDialogFragment()
	{
		
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context); 
		this.mActivity = this.getActivity();
		this.mContext = context;
		try 
		{
			// A host activity that lacks the interface fails here with a message naming it.
			this.mListener = (IHistoryMenuListener) mActivity;
		} 
		catch (ClassCastException e) 
		{
			throw new ClassCastException(this.mActivity.toString()
					+ " must implement IHistoryMenuListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		int id = R.style.Base_Theme_AppCompat_Light_Dialog;
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(mContext, id);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.history_dialog, mActivity
				.findViewById(R.id.history_container));
		listView = view.findViewById(R.id.history);
		mAdapter = null;
		// A fresh adapter per dialog means a fresh native history handle each time the dialog is
		// created.
		mAdapter = new HistoryAdapter(mActivity);
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id)
			{
				// Dismisses first, then notifies the listener. The item is cast to String, so the
				// adapter's getItem must return strings.
				AbstractHistoryDialogFragment.this.getDialog().dismiss();
				mListener.onHistoryItemSelected((String)mAdapter.getItem(position));
			}
		});
		builder.setView(view)
			.setTitle(getString(R.string.title_history))
			.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() 
					{
						// Empty handler, since the negative button already dismisses the dialog.
						public void onClick(DialogInterface dialog, int id){}
					});
		return builder.create();
	}
}
