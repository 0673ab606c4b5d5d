/*
 * Callback receiving the URL of a chosen history menu entry.
 */
package net.zalvonex.android.mabase;

public interface IHistoryMenuListener {
	public void onHistoryItemSelected(String url);

}
