/*
 * Callback for a click on a drawer menu item, by position.
 */
package net.zalvonex.android.mabase;

public interface IDrawerMenuListener {
	public void onListItemClick(int position);

}
