/*
 * Binds the base web view controller to native code and points it at this app's base URL. BASE_URL
 * is set on every construction path and again in init. The constructors call super.init, which
 * skips this class's init override, so each constructor assigns the URL itself.
 */
package net.zalvonex.android.app;

import android.content.Context;
import android.util.AttributeSet;

import net.zalvonex.android.mabase.AbstractWebViewController;

public class WebViewController extends AbstractWebViewController{

	public WebViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.init(context);
		// This assignment comes after super.init, so BASE_URL holds this value whatever the base
		// init assigns.
		BASE_URL = "zalvonex://localhost/m/";
	}
	
	public WebViewController(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		super.init(context);
		BASE_URL = "zalvonex://localhost/m/";
	}
	
	public WebViewController(Context context) {
		super(context);
		super.init(context);
		BASE_URL = "zalvonex://localhost/m/";
	}
	
	@Override
	public void init(Context context){
		super.init(context);
		// This runs when init is called on the instance, and it sets the URL again after the base
		// init.
		BASE_URL = "zalvonex://localhost/m/";
	}
	/**
	 * Native methods behind the controller's context lifecycle. Each long is a native pointer
	 * returned by bindContext or getPager.
	 */
	@Override
	public native long bindContext(int motion);
	
	@Override
	public native int contextReloadIfNeeded(long context);
	
	@Override
	public native int ctxId(long ctx);
	
	@Override
	public native void endContext(long ptr, long parent);
	
	@Override
	public native int getContextLoadState(long nativeContext);

	@Override
	public native String getHtmlString(long ptr);
	
	@Override
	public native long getPager(long nativeContext);
	
	@Override
	public native int stateId(long nativeContext);
	
}
