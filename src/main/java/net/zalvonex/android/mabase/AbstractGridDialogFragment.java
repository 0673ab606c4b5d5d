/*
 * Shows a chapter picker for one book as a grid of numbers inside an AlertDialog. column selects
 * the book and row pre-selects a one-based chapter. The dialog asks the fragment, as a
 * ChapterDialogFragment, for the chapter count, name and abbreviation. A tap reports "abbreviation
 * number" and the column to the activity through IGridDialogListener, then dismisses the dialog.
 * column and row must be set before the dialog is created.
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
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import net.zalvonex.android.app.ChapterDialogFragment;

abstract public class AbstractGridDialogFragment
extends DialogFragment
{
    /*
     * 
     * Members
     * 
     */
	public static int mids = 0;
    /**
     * Each instance's provider advances one counter shared by all grid dialogs.
     */
    final IdProvider mId = new IdProvider()
    {
		@Override
		public int incIdCount() {
			return ++mids;
		}	    	
    };

	public GridView 
	gridView;
	
	public Activity 
	mActivity;
	
	/**
	 * column picks the book. row is a one-based chapter, with 0 meaning none pre-selected.
	 */
	public int 
	column = 0,
	row = 0;
	
	public StringArrayAdapter 
	mAdapter = null;
	
	public Context 
	mContext;
	
	public IGridDialogListener 
	mListener;
	/*
	 * 
	 * Methods
	 * 
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context); 
		this.mActivity = this.getActivity();
		this.mContext = context;
      	try 
    	{
   			// The host activity must implement IGridDialogListener, or attaching fails with
   			// ClassCastException.
   			this.mListener = 	(IGridDialogListener) mActivity;
    	} 
    	catch (ClassCastException e) 
    	{
    		throw new ClassCastException(this.mActivity.toString()
    		+ " must implement IViewListener");
    	}
	}
		
	@Override
    public Dialog 
	onCreateDialog(Bundle savedInstanceState)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
    	R.style.Base_Theme_AppCompat_Light_Dialog);
    	LayoutInflater inflater = mActivity.getLayoutInflater();
    	View view = inflater.inflate(R.layout.dialog_fragment,
    	mActivity.findViewById(R.id.dialog_grid_container));
    	gridView = view.findViewById(R.id.dialog_grid);
    	// The cast needs the concrete fragment to be a ChapterDialogFragment. It supplies the
    	// count, name and abbreviation for column.
    	final ChapterDialogFragment fragment = (ChapterDialogFragment) this;
    	ArrayList<String> chapters = new ArrayList<String>();
    	int count = fragment.getBookChapters(column);
    	// Builds one-based labels. A count of 3 gives "1", "2", "3", and a count of 0 gives an
    	// empty grid.
    	for(int i = 0; i < count; i++ )
    	{
    		chapters.add(Integer.toString(i + 1));
    	}
    	mAdapter = new StringArrayAdapter(mContext, chapters);   	
    	// Converts the one-based row to a zero-based position: row 2 highlights the cell at
    	// position 1.
    	if(row > 0) 
    	{
    		mAdapter.mSelectedItem = row - 1;
    	}
    	gridView.setAdapter(mAdapter);
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v,
        	int position, long id) 
        	{
        		mAdapter.mSelectedItem = position;
        		// id + 1 turns the zero-based id back into the number shown. If ids follow
        		// positions, tapping the third cell sends the abbreviation followed by " 3".
        		mListener.onItemClicked(fragment.getBookAbbr(column) + " " +
        		Long.toString(id + 1), column);
        		// getDialog can return null once the dialog is gone, so the dismiss is guarded.
        		Dialog dialog = getDialog();
        		if(dialog != null)
        		{
        			dialog.dismiss();
        		}
        	}
        });
        builder.setView(view)
        .setTitle(fragment.getBookName(column) + " (" +
        fragment.getBookAbbr(column) + ") ")
        .setNegativeButton(R.string.dialog_cancel, 
        new DialogInterface.OnClickListener() {
			// The empty handler is enough, since an AlertDialog button dismisses the dialog by
			// itself.
			public void onClick(DialogInterface dialog, int id) {

			}
        });
        return builder.create();
    }
}
