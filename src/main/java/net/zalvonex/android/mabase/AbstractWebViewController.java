/*
 * Shows HTML produced for a native context inside a WebView found in the inflated layout, and
 * forwards link taps, swipe refreshes, double taps and downward pulls at the top of the page to an
 * IViewListener. setContext binds a context handle lazily from the motion code, and detachContext,
 * the finalizer or a restore from saved state change it. checkContentLoaded and setChanged lead
 * into setContent, which compares the context's reported load state with loadState and posts
 * loadDataWithBaseURL to the main looper. available, guarded by countLock, holds off a second load
 * until the page finishes or the view detaches.
 */
package net.zalvonex.android.mabase;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Base view that shows the HTML of a native view context in a {@link WebViewView}.
 */
public abstract class AbstractWebViewController extends FrameLayout implements IAbstractWebViewController {
	public static final String TAG = AbstractWebViewController.class.getSimpleName();
	/**
	 * Lock for available, which setContent, onPageFinished and onDetachedFromWindow change.
	 */
	public static final Object countLock = new Object();
    /**
     * Counter behind viewId; each constructor increments it before reading it, so the first
     * controller gets id 1.
     */
    public static int instanceCount = 0;
    public final int viewId;
    /**
     * Posts the HTML load and the finalizer's context release onto the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Both callbacks are empty, so a page's request to show or hide a custom view has no effect
	 * here.
	 */
	public final WebChromeClient mWebChromeClient = new WebChromeClient() {
	    @Override
	    public void onShowCustomView(View view, CustomViewCallback callback) {
	    }

	    @Override
	    public void onHideCustomView() {
	    }
	};

    public IViewListener  viewListener;
    /**
     * Handle to the bound native context; 0 means none is bound, and setContent, link forwarding
     * and getStateId all check for 0.
     */
    public long       viewContext =0;
	public int        viewContextId=0;
	/**
	 * Base URL passed to loadDataWithBaseURL for every page.
	 */
	public String     BASE_URL ="html://localhost/m/";
	/**
	 * Incremented on each checkContentLoaded call; nothing in this class reads it.
	 */
	public int   dataChanged=0;
	/**
	 * Nonzero while an HTML load is queued or running. setContent skips loading until
	 * onPageFinished, or a detach that takes the client away, sets it back to 0.
	 */
	public int          available=0;
	/**
	 * Pager handle from getPager for the bound context; detachContext leaves it set.
	 */
	public long       viewContextParent=0;
	/**
	 * Stored motion code: setMotion maps 1 to 3, 2 to 2 and anything else to 1, while bindContext
	 * and the saved state get the reverse (3 to 1, 2 to 2, others to 0).
	 */
	public int        motion=1;
	/**
	 * 1 once inflated or marked changed, 2 once setContent has decided to load.
	 */
	public int        loadState=0;
	/**
	 * Running sum of scroll distances while the page is at its top; a negative sum means a
	 * downward pull.
	 */
	public float  mPrevPoint =0;
	public WebViewView  mWebView=null;
	public final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // If the detector returns true, the event is consumed and the WebView's own touch
            // handling does not see it.
            v.performClick();
            return gd.onTouchEvent(event);
        }
    };

	public final SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
        	// Read once into a local so the null check and the call use the same listener even if
        	// setViewListener runs in between.
        	IViewListener listener=viewListener;
        	if (listener != null) {
        		listener.onSwipeRefresh();
        	}
        }
    };
    public final GestureDetector gd=new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        public boolean onDoubleTap (MotionEvent e) {
        	if (viewListener !=null)	viewListener.onQueryChanged("---", "");
        	return super.onDoubleTap(e);
        }
        public boolean onDown (MotionEvent e) {
        	return super.onDown(e);
        }
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	return super.onFling(e1,e2,velocityX,velocityY);
        }
        @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	// accumulate downward pulls while the page is scrolled to the top
        	if (mWebView.getScrollY() <= 0) {
        		// A positive (upward) sum is dropped first, so only an unbroken downward pull
        		// counts.
        		if (mPrevPoint > 0) mPrevPoint =0;
                mPrevPoint += distanceY;
        	}
            // Example: three scroll steps of -12 at the top sum to -36, which passes -30, resets
            // the sum and asks the listener to show the app bar; a listener failure is only
            // printed.
            if (mPrevPoint < -30) {
                mPrevPoint =0;
                try { viewListener.onShowAppBar(); } catch (Exception e) { e.printStackTrace(); }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    });
	public View  mProgress = null;

    public final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (viewListener !=null) viewListener.showProgress(false);
            // Clearing available lets the next setContent start a new load.
            synchronized (countLock) {
            	available = 0;
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress container is hidden as soon as any page starts loading.
            mProgress.setVisibility(GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e(TAG, "WebViewClient:onReceivedError: " + description + ", url: " + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returning true keeps the WebView from navigating; the URL reaches the listener only
        	// when a context is bound.
        	try {
        		if (viewContext != 0) viewListener.onUrlSelected(url, viewContext);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Same handling as the string overload, for API levels that pass a request object.
            final Uri uri = request.getUrl();
            try {
        		if (viewContext != 0) viewListener.onUrlSelected(uri.toString(), viewContext);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            return true;
        }

    };

    public AbstractWebViewController(final Context context) {
        super(context);
        this.viewId = ++instanceCount;
        init(context);
    }

    public AbstractWebViewController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.viewId = ++instanceCount;
        init(context);
    }

    public AbstractWebViewController(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.viewId = ++instanceCount;
        init(context);
    }

    public void init(final Context context) {
    	// A positive id lets the framework save and restore this view's state; getId is overridden
    	// to return the same value.
    	super.setId(viewId);
    }
    
    public synchronized void setLoadState(int state) {
    	loadState=state;
    }

    @Override
    public void setViewListener(IViewListener listener) {
    	viewListener = listener;
    }

    @Override
    public void setMotion(int motion) { 
    	// Example: setMotion(1) stores 3, which setContext turns back into 1 for bindContext;
    	// setMotion(0) stores 1 and binds with 0.
    	this.motion=(motion != 2) ? ((motion == 1) ? 3 : 1) : 2;
    }

    public abstract void endContext(long ptr, long parent);
	public abstract long bindContext(int motion);
	public abstract int getContextLoadState(long context);
    public abstract String  getHtmlString(long ptr);
    public abstract int contextReloadIfNeeded(long context);
	public abstract long getPager(long context);
    public abstract int ctxId(long ctx);
    public abstract int stateId(long ctx);

	@Override
	public void detachContext() {
		// Only a bound context is ended; the id and parent handle keep their values.
		if (viewContext != 0) endContext(viewContext, viewContextParent);
		viewContext=0;
	}

    @Override
    public long setContext() {
		// Binds only once; later calls return the cached parent until detachContext clears the
		// handle.
		if (viewContext == 0) {
			viewContext=bindContext((motion != 2) ? ((motion == 3) ? 1 : 0) : 2);
			viewContextId=ctxId(viewContext);
			viewContextParent=getPager(viewContext);
		}
        return viewContextParent;
    }

    @Override
	public void onAttachedToWindow() {
        super.onAttachedToWindow();
	    // Called even when no context is bound, with handle 0.
	    contextReloadIfNeeded(viewContext);
	    if (mWebView != null) {
            // The load that setContent posts runs on a later main-loop turn, after the clients
            // below are set.
            checkContentLoaded();
	        mWebView.setWebViewClient(mWebViewClient);
	        mWebView.setOnTouchListener(mTouchListener);
	        mWebView.setWebChromeClient(mWebChromeClient);
        }
	}

    @Override
    public void onDetachedFromWindow() {
        if (mWebView != null) {
        	mWebView.setOnTouchListener(null);
        	mWebView.setWebViewClient(null);
        	mWebView.setWebChromeClient(null);
        }
        // Without its client the pending load's onPageFinished is not heard, so it is not waited for.
        synchronized (countLock) {
        	available = 0;
        }
        super.onDetachedFromWindow();

    }

    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);

    }

    @Override
    public void onViewRemoved(final View child) {
        super.onViewRemoved(child);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
       // noinspection ResourceType
        mProgress = findViewById(R.id.web_view_controller_progress_container);
        // Settings are applied only the first time a WebView is found.
        if (mWebView == null) {
        	WebViewView webView=findViewById(R.id.web_view_view);
        	if (webView != null) {
        		mWebView =webView;
        		final WebSettings settings = webView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        		settings.setAllowFileAccess(false);
        		settings.setJavaScriptEnabled(true);
        		settings.setSupportZoom(false);
        		settings.setBuiltInZoomControls(false);
        		settings.setDomStorageEnabled(false);
        		webView.setLongClickable(true);
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Debugging can be turned on here only if the listener was set before
                    // inflation finished.
                    if (viewListener != null && viewListener.appIsDebuggable()) {
                            WebView.setWebContentsDebuggingEnabled(true);
                    }
                }
        	}
        }
        setLoadState(1);
        setSaveEnabled(true); 
    }

    @Override
    public Parcelable onSaveInstanceState() {
    	final Bundle bundle=new Bundle();
        bundle.putInt("viewContextId", viewContextId);
        bundle.putLong("viewContext",viewContext);
        bundle.putLong("viewContextParent",viewContextParent);
        // Motion is saved in its decoded form so setMotion on restore maps it back: 3 saves as 1
        // and restores as 3.
        bundle.putInt("motion", (motion != 2) ? ((motion == 3) ? 1 : 0) : 2);
        final Parcelable superState=super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);
        return bundle;
    }
    
	@Override
    public void onRestoreInstanceState(Parcelable state) {
    	if (state instanceof Bundle) {
    		final Bundle bundle=(Bundle)state;
    		// When the listener invalidates contexts, the saved handles are dropped and the
    		// current ones kept, but the superclass state is still restored.
    		if (viewListener ==null || !viewListener.invalidateContexts()) {
    			viewContextId = bundle.getInt("viewContextId");
    			viewContext = bundle.getLong("viewContext");
    			viewContextParent = bundle.getLong("viewContextParent");
    			setMotion(bundle.getInt("motion")); 
    		}
    		// The superclass state is unwrapped before passing it on; a state that is not a Bundle
    		// goes to the superclass unchanged.
    		state = bundle.getParcelable("superState");
    	}
    	super.onRestoreInstanceState(state);
    }

	@Override
    public void saveHierarchyState(final SparseArray<Parcelable> container) {
		super.saveHierarchyState(container);
		// After the children are saved, this controller's Bundle is also stored under key 0, which
		// restoreHierarchyState reads back.
		container.put(0, onSaveInstanceState());
	}

	@Override
	public void restoreHierarchyState(final SparseArray<Parcelable> container) {
		super.restoreHierarchyState(container);
		onRestoreInstanceState(container.get(0));
	}
	@Override
	public void checkContentLoaded() {
		int curContextDataId=getContextLoadState(viewContext);
		dataChanged++;
		// Skips only the case setContent would also skip: a started load whose context reports 0.
		if (loadState != 2 || curContextDataId != 0) {
			setContent();
		}
	}

	@Override
	public void setChanged(boolean changed) {
	    // The changed argument is not read; with loadState reset to 1, setContent loads only if
	    // the context reports 0 or less.
	    setLoadState(1);
        setContent();
	}

	public final void setContent() {
		// Nothing loads without a bound context or while an earlier load is still pending.
		if (viewContext == 0 || available !=0) return;
		final int curContextDataId=getContextLoadState(viewContext); 
                mWebView.setVerticalScrollBarEnabled(false);
		// A context reporting 0 after a load was already started needs no new load.
		if (curContextDataId == 0 && loadState == 2) {
			return;
		}
		// A positive report loads only when loadState is already 2. Example: a report of 5 with
		// loadState 1 returns without loading; with loadState 2 it goes on to load.
		if (curContextDataId > 0) {
			if (loadState != 2) {
				setLoadState(1);
				return;
			}
		} else {
			// A report of 0 or less with loadState below 2 loads, marking loadState 2 before the
			// load is posted.
			setLoadState(2);
		}
    	synchronized (countLock) {
    		// Counted under countLock so onPageFinished or a detach can clear it.
    		available++;
    	}
	   	// The HTML is fetched on the calling thread; only the WebView call is posted to the main
	   	// looper.
	   	final String data=getHtmlString(viewContext);
        mainHandler.post(() -> {
            mWebView.loadDataWithBaseURL(BASE_URL, data, "text/html", "utf-8", null);
            setLoadState(2);
        });
	}

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public int getId() {
        return viewId;
    }
    @Override
    public int getViewContextId() {
        return viewContextId;
    }
    @Override
    public long getViewContext() {
        return viewContext;
    }
    @Override
    public int getStateId() {
        return (viewContext == 0) ? 0 :stateId(viewContext);
    }
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        Log.e(TAG, "WebViewClient:ontouchevent");
        return super.onTouchEvent(event);
    }

    @Override
    public void finalize() throws Throwable {
        // Handles are copied into finals so the posted job ends the context that was bound at
        // finalization.
        final long ptr=viewContext;
        final long parent=viewContextParent;
        if (ptr != 0) {
        	// the native context has to be released on the main thread
        	final Runnable endjob=new Runnable() {
        	       public void run() {
        	    	   endContext(ptr, parent);
        	       }
        	};
        	mainHandler.post(endjob);
        }
        super.finalize();
    }

    public void setViewContext(long ctx) {
    	// Replaces the handle only; the id and parent fields are not updated and a previous
    	// context is not ended.
    	viewContext=ctx;
    }
}
