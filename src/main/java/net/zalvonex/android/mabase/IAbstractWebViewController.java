/*
 * Methods a host calls to bind, load, identify and configure a web-view controller.
 */
package net.zalvonex.android.mabase;

public interface IAbstractWebViewController {
	void checkContentLoaded();

	void detachContext();

	int getId();

	int getStateId();

	long getViewContext();

	int getViewContextId();

	void setChanged(boolean changed);

	long setContext();

	void setMotion(int motion);

	void setViewListener(IViewListener activity);

}
