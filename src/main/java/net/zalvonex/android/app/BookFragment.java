/*
 * Drawer list of books whose count, labels, ids and view types all come from native methods; the
 * inner adapter forwards each list query back to the fragment. A tap on a selectable entry
 * highlights it, tells the host activity, and opens a chapter grid for that book.
 */
package net.zalvonex.android.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.zalvonex.android.mabase.AbstractDrawerMenuAdapter;
import net.zalvonex.android.mabase.AbstractDrawerMenuFragment;
import net.zalvonex.android.mabase.IDrawerMenuListener;

public class BookFragment extends AbstractDrawerMenuFragment {
	/**
	 * The host activity must implement IDrawerMenuListener, or the cast throws ClassCastException
	 * when the fragment attaches.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = getActivity();
		mListener = (IDrawerMenuListener) mActivity;
	}

	@Override
	public AbstractDrawerMenuAdapter newAbstractDrawerMenuAdapter(Activity mActivity) {
		return new AbstractDrawerMenuAdapterImpl(mActivity);
	}

	public final class AbstractDrawerMenuAdapterImpl extends AbstractDrawerMenuAdapter {
		public AbstractDrawerMenuAdapterImpl(Context context) {
			super(context);
		}

		@Override
		public long getId(int position) {
			return BookFragment.this.getId(position);
		}

		@Override
		public int getItemsCount() {
			return BookFragment.this.getItemsCount();
		}

		@Override
		public void setViewText(int position, TextView header, TextView abbr) {
			BookFragment.this.setViewText(position, header, abbr);
		}

		@Override
		public int getViewType(int position) {
			return BookFragment.this.getViewType(position);
		}

		@Override
		public String getName(int position) {
			return BookFragment.this.getName(position);
		}
	}

	@Override
	public void itemClick(int position, View v) {
		// Entries of view type 1 ignore taps: no highlight, no listener call and no dialog.
		if (getViewType(position) == 1) {
			return;	// not selectable
		}
		reSelect(position, v);
		mListener.onListItemClick(position);

		ChapterDialogFragment dialog = new ChapterDialogFragment();
		// The chapter grid is keyed by the book number; its row is preset only when the tapped
		// book is the book currently open, so other books leave row at its default.
		dialog.column = getId(position);
		if (getBook() == dialog.column) {
			dialog.row = getChapter();
		}
		dialog.show(getParentFragmentManager(), "net.zalvonex.android.app.fragment_chapters_01");

	}

	public native int getItemsCount();
	public native String getName(int index);
	public native int getId(int index);					// book number
	public native void setViewText(int index, TextView viewTitle, TextView viewAbbr);
	public native int getViewType(int index);

	public native int getBook();
	public native int getChapter();
}
