package net.zalvonex.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.zalvonex.android.R;
import net.zalvonex.android.mabase.AbstractWebViewController;

/**
 * Drives the app as a user starts it (StartActivity first) and reads what the screen shows.
 */
public final class Screen {
	public static final String QUERY = "net.zalvonex.android.app.query";

	private Screen() {
	}

	/** Starts the app from StartActivity, with the query extra unless it is null. */
	public static ActivityController<MainActivity> start(String query) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		if (query != null) {
			launch.putExtra(QUERY, query);
		}
		StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).create().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		settle(main.get());
		return main;
	}

	/** The load each page's WebView last reported. */
	private static final Map<View, Object> reported = new WeakHashMap<>();

	/**
	 * Runs what is posted and lets every page that was handed HTML finish loading, as a WebView does:
	 * each load is reported once, and only to the client that the WebView has then.
	 */
	public static void settle(MainActivity activity) {
		for (int round = 0; round < 5; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.mActiveFrag == null || activity.mActiveFrag.mPagerAdapter == null) {
				return;
			}
			for (View view : activity.mActiveFrag.mPagerAdapter.views) {
				AbstractWebViewController page = (AbstractWebViewController) view;
				Object load = shadowOf(page.mWebView).getLastLoadDataWithBaseURL();
				if (load != null && reported.put(view, load) != load && page.mWebView.getWebViewClient() == page.mWebViewClient) {
					page.mWebViewClient.onPageStarted(page.mWebView, page.BASE_URL, null);
					page.mWebViewClient.onPageFinished(page.mWebView, page.BASE_URL);
				}
			}
		}
	}

	public static AbstractWebViewController activePage(MainActivity activity) {
		return (AbstractWebViewController) activity.mActiveFrag.mActiveView;
	}

	public static String html(AbstractWebViewController page) {
		ShadowWebView.LoadDataWithBaseURL load = shadowOf(page.mWebView).getLastLoadDataWithBaseURL();
		return load == null ? "" : load.data;
	}

	/** The shown page's text, without its markup. */
	public static String pageText(MainActivity activity) {
		return html(activePage(activity)).replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ")
				.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
				.replaceAll("\\s+", " ").trim();
	}

	public static String title(MainActivity activity) {
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	/** The drawer's rows, each as its title and detail text. */
	public static List<String> drawerRows(MainActivity activity) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = activity.mBookFrag.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, activity.mBookFrag.mList);
			TextView title = row.findViewById(R.id.text);
			TextView detail = row.findViewById(R.id.detailText);
			rows.add(title == null ? "-- " + ((TextView) row.findViewById(R.id.textSeparator)).getText() + " --"
					: title.getText() + " (" + detail.getText() + ")");
		}
		return rows;
	}
}
