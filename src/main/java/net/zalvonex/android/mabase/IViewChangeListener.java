/*
 * Callbacks for setting and getting titles, fixing layout and checking back state.
 */
package net.zalvonex.android.mabase;

public interface IViewChangeListener {

	public void setTitle(String text, int position);

	public String getTitle(long ctx);

	public void fixLayout();

	public boolean backInProgress();
}
