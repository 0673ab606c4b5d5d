/*
 * Callbacks to mark a pager and context active and to end a pager.
 */
package net.zalvonex.android.mabase;

public interface IFragmentListener {
	public void setActive(long pager, long ctx);
	public void endContext(final long pager);
}
