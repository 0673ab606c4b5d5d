/*
 * Callback receiving a clicked grid dialog value with an option code.
 */
package net.zalvonex.android.mabase;

public interface IGridDialogListener {
	public void onItemClicked(final String val, int option);
}
