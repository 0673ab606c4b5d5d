package net.zalvonex.android.mabase;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of a page; AbstractWebViewController looks it up by id and sets it up.
 */
public class WebViewView extends WebView {
	public WebViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
