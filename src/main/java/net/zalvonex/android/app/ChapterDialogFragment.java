/*
 * Grid dialog whose chapter counts, book names and abbreviations come from native code, keyed by
 * book number.
 */
package net.zalvonex.android.app;

import net.zalvonex.android.mabase.AbstractGridDialogFragment;

public class ChapterDialogFragment extends AbstractGridDialogFragment  {
	public native int getBookChapters(int book);
	public native String getBookName(int book);
	public native String getBookAbbr(int book);
}
