/*
 * Callbacks a web-view controller uses to report link taps, refreshes, queries, progress and
 * pulls, and to ask about debugging and context invalidation.
 */
package net.zalvonex.android.mabase;

public interface IViewListener {

	public boolean invalidateContexts();
	public boolean appIsDebuggable();
	public void onUrlSelected(String url, long context);
	public void showProgress(boolean visible);
	public void onSwipeRefresh();
	public void onQueryChanged(String queryText, String annotationId);
	public void onShowAppBar();
}
