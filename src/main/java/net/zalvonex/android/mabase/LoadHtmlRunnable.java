package net.zalvonex.android.mabase;

public final class LoadHtmlRunnable implements Runnable {

    public final AbstractWebViewController controller;
    public final String methodName;
    public final String html;

    /**
     * Loads the html into the web view, with the view context id appended to the base URL.
     */
    @Override
    public final void run() {
        // Appending viewContextId gives each view context its own base URL, e.g. id 7 yields
        // BASE_URL followed by 7; this must run on the WebView's UI thread.
        controller.mWebView.loadDataWithBaseURL(controller.BASE_URL+controller.viewContextId, html, "text/html", "utf-8", null);
    }

    /**
     * Html loader
     */
    public LoadHtmlRunnable(AbstractWebViewController controller, String methodName, String html) {
        this.controller = controller;
        this.methodName = methodName;
        this.html = html;
    }
}
